/*
 * An exception carrying a numeric error code beside its message, plus the raw error body text.
 */
package com.chat.base.net;

public class ResponseThrowable extends Exception {
    private final int code;
    private final String errJson;

    public ResponseThrowable(int code, String message, String errJson) {
        super(message);
        this.code = code;
        this.errJson = errJson;
    }

    public int getCode() {
        return code;
    }

    public String getErrJson() {
        return errJson;
    }
}
