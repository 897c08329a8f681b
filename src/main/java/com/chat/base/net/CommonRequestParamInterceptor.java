/*
 * Adds common headers (uid, token, device model, OS, language, app id, version, package) to
 * outgoing OkHttp requests, with two special kinds. A request whose path ends in
 * /user/device_badge needs a BadgeSessionGuard tag and uid, token and X-WK-Badge-Node headers that
 * still match the current session and node. It is checked before and after its headers are built,
 * loses the node header, and gets no fresh uid or token. A request carrying the diagnostic marker
 * must still match the current account outside logout; the marker is stripped and its own headers
 * are not overridden.
 */
package com.chat.base.net;

import android.os.Build;
import android.text.TextUtils;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKConfig;
import com.chat.base.utils.language.WKMultiLanguageUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CommonRequestParamInterceptor implements Interceptor {
    /**
     * Supplied as a request tag by the code that builds a badge write. A missing tag, or isCurrent
     * returning false, fails the badge check.
     */
    public interface BadgeSessionGuard {
        boolean isCurrent();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        boolean badgeWrite = original.url().encodedPath().endsWith("/user/device_badge");
        if (badgeWrite) checkBadgeSession(original);
        Request.Builder requestBuilder = original.newBuilder();
        // The node header only feeds checkBadgeSession and is not forwarded to the server.
        if (badgeWrite) requestBuilder.removeHeader("X-WK-Badge-Node");
        boolean diagnostic = "1".equals(original.header("X-WK-Connection-Diagnostic"));
        if (diagnostic) {
            if (!TextUtils.equals(original.header("uid"), WKConfig.getInstance().getUid()) ||
                    !TextUtils.equals(original.header("token"), WKConfig.getInstance().getToken()) ||
                    WKConfig.getInstance().isLoggingOut()) throw new IOException("diagnostic account changed");
            requestBuilder.removeHeader("X-WK-Connection-Diagnostic");
        }
        Map<String, String> commonParams = getCommonParams();
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            // Badge writes keep the uid and token they were created with. Because addHeader
            // appends, any other request that already has one of these headers ends up with both
            // values.
            if (badgeWrite && ("uid".equals(entry.getKey()) || "token".equals(entry.getKey()))) continue;
            // Empty values, such as a missing uid before login, are not sent. On diagnostic
            // requests, headers the caller already set, like the uid and token just verified, stay
            // the only value.
            if (TextUtils.isEmpty(entry.getValue()) ||
                    (diagnostic && original.header(entry.getKey()) != null)) continue;
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        Request request = requestBuilder.build();
        // Check the badge session again once the headers are built.
        if (badgeWrite) checkBadgeSession(chain.request());
        return chain.proceed(request);
    }

    private void checkBadgeSession(Request request) throws IOException {
        BadgeSessionGuard guard = request.tag(BadgeSessionGuard.class);
        // Any failed condition throws an IOException, so the call fails like a network error.
        // Every condition must hold: the guard is present and current, no logout is under way, uid
        // and token are non-empty and equal the config, the node header equals the current node
        // id, and the node does not block the URL.
        if (guard == null || !guard.isCurrent() ||
                WKConfig.getInstance().isLoggingOut() ||
                TextUtils.isEmpty(request.header("uid")) ||
                TextUtils.isEmpty(request.header("token")) ||
                !TextUtils.equals(request.header("uid"), WKConfig.getInstance().getUid()) ||
                !TextUtils.equals(request.header("token"), WKConfig.getInstance().getToken()) ||
                !TextUtils.equals(request.header("X-WK-Badge-Node"), ServiceNode.current().id) ||
                ServiceNode.current().blocksBusinessUrl(request.url().toString()))
            throw new IOException("Stale badge session");
    }

    /**
     * 获取一些公共请求头参数，uid, token等
     *
     * @return 请求头
     */
    private Map<String, String> getCommonParams() {
        // Values are read again for every request, so a login or logout between requests changes
        // the headers at once.
        Map<String, String> map = new HashMap<>();
        map.put("uid", WKConfig.getInstance().getUid());
        map.put("token", WKConfig.getInstance().getToken());
        map.put("model", Build.MODEL);
        map.put("os", "Android");
        map.put("language", WKMultiLanguageUtil.getInstance().getSwitchType());
        map.put("appid", WKBaseApplication.getInstance().appID);
        map.put("version", WKBaseApplication.getInstance().versionName);
        map.put("package", WKBaseApplication.getInstance().packageName);
        return map;
    }

}
