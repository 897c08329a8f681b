/*
 * Callback carrying a result code and a message, with no payload.
 */
package com.chat.base.net;

public interface ICommonListener {
    void onResult(int code, String msg);
}
