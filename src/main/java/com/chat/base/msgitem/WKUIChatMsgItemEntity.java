package com.chat.base.msgitem;

import com.lorvevan.wukongim.entity.WKMsg;

/** A chat row: the message and its neighbours, which decide the bubble's shape. */
public class WKUIChatMsgItemEntity {
    public WKMsg wkMsg;
    public WKMsg previousMsg;
    public WKMsg nextMsg;

    public WKUIChatMsgItemEntity(WKMsg wkMsg) {
        this.wkMsg = wkMsg;
    }
}
