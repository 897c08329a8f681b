package com.chat.base.config;

/**
 * Addresses of the current node: baseUrl is the API origin + "/v1/".
 */
public class WKApiConfig {
    private static String origin = ServiceNode.current().apiOrigin;
    public static String baseUrl = origin + "/v1/";
    public static String rtcUrl = ServiceNode.current().defaultRtc;

    private WKApiConfig() {
    }

    public static String currentOrigin() {
        return origin;
    }

    /**
     * Only an origin the current node allows for its API is taken; anything else leaves the
     * node's own origin.
     */
    public static synchronized void setOrigin(String value) {
        String candidate = value == null ? "" : value.trim().replaceAll("/+$", "");
        origin = ServiceNode.current().allowsApi(candidate, "") ? candidate : ServiceNode.current().apiOrigin;
        baseUrl = origin + "/v1/";
    }

    public static String getAvatarUrl(String uid) {
        return baseUrl + "users/" + uid + "/avatar";
    }

    public static String getGroupUrl(String groupNo) {
        return baseUrl + "groups/" + groupNo + "/avatar";
    }

    /**
     * A server path or URL to show: relative paths go under the API, foreign hosts give "".
     */
    public static String getShowUrl(String url) {
        return ServiceNode.current().mediaUrl(url);
    }
}
