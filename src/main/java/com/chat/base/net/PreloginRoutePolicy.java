package com.chat.base.net;

/**
 * Routes that may still go out while a logout is in progress: those the login screen uses.
 */
final class PreloginRoutePolicy {
    private PreloginRoutePolicy() {
    }

    static boolean allows(String method, String encodedPath) {
        if (encodedPath == null) return false;
        if ("GET".equals(method)) return encodedPath.equals("/v1/common/appconfig");
        return "POST".equals(method) && encodedPath.matches("/v1/user/(login|register|sms/\\w+)");
    }
}
