/*
 * Maps any throwable from a request to a ResponseThrowable with a numeric code. HTTP errors keep
 * their status, while timeouts, other I/O errors and everything else get fixed codes and messages.
 */
package com.chat.base.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;

import retrofit2.HttpException;

/**
 * Turns a request's error into code, message and the server's error body.
 */
public class ResponseExceptionHandle {
    private ResponseExceptionHandle() {
    }

    private static class Holder {
        private static final ResponseExceptionHandle INSTANCE = new ResponseExceptionHandle();
    }

    public static ResponseExceptionHandle getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * HTTP errors keep their status and the server's "msg"; a cancelled request gives null, so
     * nobody is told.
     */
    public ResponseThrowable handleException(Throwable e) {
        // Callers must therefore handle a null return.
        if (e instanceof CancellationException) return null;
        if (e instanceof HttpException) {
            HttpException http = (HttpException) e;
            String body = "";
            String msg = http.message();
            try {
                if (http.response() != null && http.response().errorBody() != null)
                    body = http.response().errorBody().string();
                // An empty or non-JSON body makes parseObject throw or return null; either way msg
                // stays the HTTP reason phrase and body keeps whatever was read.
                JSONObject json = JSON.parseObject(body);
                if (json != null && json.getString("msg") != null) msg = json.getString("msg");
            } catch (Exception ignored) {
            }
            return new ResponseThrowable(http.code(), msg, body);
        }
        // This check must come before the IOException one, since SocketTimeoutException is an
        // IOException and would otherwise get 1001.
        if (e instanceof SocketTimeoutException) return new ResponseThrowable(1002, "网络连接超时", "");
        if (e instanceof IOException) return new ResponseThrowable(1001, "网络异常，请稍后重试", "");
        return new ResponseThrowable(1000, "数据解析错误", "");
    }
}
