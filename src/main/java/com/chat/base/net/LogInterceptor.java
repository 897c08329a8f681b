package com.chat.base.net;

import com.chat.base.utils.WKLogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs method, path, status and time of each API call; never headers or bodies (they carry the
 * token).
 */
public class LogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        try {
            Response response = chain.proceed(request);
            WKLogUtils.d(request.method() + " " + request.url().encodedPath() + " -> " + response.code() + " " + (System.currentTimeMillis() - start) + "ms");
            return response;
        } catch (IOException e) {
            WKLogUtils.e(request.method() + " " + request.url().encodedPath() + " failed: " + e.getMessage());
            throw e;
        }
    }
}
