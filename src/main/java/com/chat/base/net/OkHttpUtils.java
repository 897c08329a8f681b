package com.chat.base.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The shared API client. The route interceptor comes last: for pool-managed hosts it sends the
 * request on the node's own client, so the headers must be in place before it.
 */
public class OkHttpUtils {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(new CommonRequestParamInterceptor())
            .addInterceptor(new LogInterceptor())
            .addInterceptor(new NetworkRouteInterceptor())
            .build();

    private OkHttpUtils() {
    }

    private static class Holder {
        private static final OkHttpUtils INSTANCE = new OkHttpUtils();
    }

    public static OkHttpUtils getInstance() {
        return Holder.INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
