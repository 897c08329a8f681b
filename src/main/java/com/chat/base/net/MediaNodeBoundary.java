/*
 * Configures an OkHttpClient.Builder for media calls bound to one service node. Redirects are
 * disabled, and an interceptor refuses calls in teen mode or before the privacy agreement is
 * accepted. It rewrites each URL to the node's canonical business form and rejects it unless the
 * node allows its scheme, host and port.
 */
package com.chat.base.net;

import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.lorvevan.wukongim.TeenNetworkPolicy;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class MediaNodeBoundary {
    private MediaNodeBoundary() {
    }

    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        // The node is captured when the client is built, so a later change of
        // ServiceNode.current() does not affect that client.
        return apply(builder, ServiceNode.current());
    }

    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder, ServiceNode node) {
        // Application interceptors see only the first request, so with redirects enabled a
        // redirect target would bypass the origin check below.
        return builder
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> {
                    if (TeenNetworkPolicy.isRestricted()) {
                        throw new IOException("青少年模式下在线功能已停用");
                    }
                    if (WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog_v3_20261101")) {
                        throw new IOException("请先阅读并同意隐私政策");
                    }
                    Request request = chain.request().newBuilder()
                            .url(node.canonicalBusinessUrl(chain.request().url().toString()))
                            .build();
                    HttpUrl url = request.url();
                    if (!node.allowsApi(url.scheme() + "://" + url.host() + ":" + url.port(), "")) {
                        throw new IOException("媒体地址不属于当前生产入口");
                    }
                    return chain.proceed(request);
                });
    }
}
