package com.chat.base.msgitem;

/** Which side a chat cell is drawn on. */
public enum WKChatIteMsgFromType {
    RECEIVED, SEND, SYSTEM
}
