package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/**
 * Opens the chat picker ("chat_show_choose_chat") to forward a message's content.
 */
public class ChooseChatMenu {
    public ChatChooseContacts chatChooseContacts;
    public WKMessageContent content;

    public ChooseChatMenu(ChatChooseContacts chatChooseContacts, WKMessageContent content) {
        this.chatChooseContacts = chatChooseContacts;
        this.content = content;
    }
}
