/*
 * Carries the callback that receives the chosen channels once a chat picker finishes.
 */
package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

public class ChatChooseContacts {
    public IChoose choose;

    public interface IChoose {
        void onResult(List<WKChannel> list);
    }

    public ChatChooseContacts(IChoose choose) {
        this.choose = choose;
    }
}
