package com.chat.base.msgitem;

/** A message bubble's place in a run of messages from one sender. */
public enum WKMsgBgType {
    single, top, center, bottom
}
