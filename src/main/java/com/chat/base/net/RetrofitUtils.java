/*
 * Lazily builds one Retrofit on the first getRetrofit call and keeps it until resetRetrofit clears
 * it. Both methods are synchronized, so concurrent callers cannot build two at once.
 */
package com.chat.base.net;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.chat.base.config.WKApiConfig;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

/**
 * Retrofit on the shared client and WKApiConfig.baseUrl; rebuilt after the origin changes.
 */
public class RetrofitUtils {
    private volatile Retrofit retrofit;

    private RetrofitUtils() {
    }

    private static class Holder {
        private static final RetrofitUtils INSTANCE = new RetrofitUtils();
    }

    public static RetrofitUtils getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            // baseUrl is read only here, so a changed WKApiConfig.baseUrl takes effect only after
            // resetRetrofit and the next getRetrofit.
            retrofit = new Retrofit.Builder()
                    .baseUrl(WKApiConfig.baseUrl)
                    .client(OkHttpUtils.getInstance().getOkHttpClient())
                    .addConverterFactory(Retrofit2ConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public synchronized void resetRetrofit() {
        retrofit = null;
    }
}
