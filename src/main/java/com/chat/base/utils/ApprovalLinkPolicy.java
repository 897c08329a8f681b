/*
 * Decides whether a URL is an invite-detail link that may open in the in-app page, and if so
 * returns it rebuilt in one fixed form. reviewUrl parses the URL with java.net.URI and checks it
 * in order: https only, a host from approvedHost, no user info or fragment, the default port, one
 * of four paths, and a query holding exactly invite_no and auth_code. Any failed check or parse
 * exception yields null.
 */
package com.chat.base.utils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public final class ApprovalLinkPolicy {
    private ApprovalLinkPolicy() {
    }

    public static String reviewUrl(String rawUrl) {
        // The length is capped before parsing; anything longer than 2048 characters is rejected
        // outright.
        if (rawUrl == null || rawUrl.length() > 2048) {
            return null;
        }
        try {
            URI uri = new URI(rawUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !approvedHost(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                return null;
            }
            // getPort is -1 when no port is written, so only an absent port or an explicit 443
            // passes.
            if (uri.getPort() != -1 && uri.getPort() != 443) {
                return null;
            }
            String path = uri.getRawPath();
            boolean english = "/web/en_invite_detail.html".equals(path)
                    || "/en_invite_detail.html".equals(path);
            if (!english && !"/web/invite_detail.html".equals(path) && !"/invite_detail.html".equals(path)) {
                return null;
            }
            String query = uri.getRawQuery();
            if (query == null) {
                return null;
            }
            Map<String, String> values = new HashMap<>();
            // A limit of -1 keeps empty pieces, so "invite_no=A&" leaves a trailing "" with one
            // item and is rejected, and "invite_no=A=B" splits into three items and is rejected
            // too.
            for (String pair : query.split("&", -1)) {
                String[] item = pair.split("=", -1);
                if (item.length != 2 || !("invite_no".equals(item[0]) || "auth_code".equals(item[0]))
                        || !item[1].matches("[A-Za-z0-9_-]{1,256}")
                        || values.put(item[0], item[1]) != null) {
                    return null;
                }
            }
            if (values.size() != 2) {
                return null;
            }
            // Only the checked values are reused. For example, ?auth_code=X&invite_no=Y on
            // en_invite_detail.html at any approved host becomes the portal host's
            // /web/en_invite_detail.html?invite_no=Y&auth_code=X.
            return "https://portal.alpha-host.example/web/" + (english ? "en_" : "")
                    + "invite_detail.html?invite_no=" + values.get("invite_no")
                    + "&auth_code=" + values.get("auth_code");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hosts must match exactly, ignoring case; subdomains and a null host fail.
     */
    private static boolean approvedHost(String host) {
        return host != null && (host.equalsIgnoreCase("portal.alpha-host.example") || host.equalsIgnoreCase("gateway.beta-host.example")
                || host.equalsIgnoreCase("portal.gamma-host.example") || host.equalsIgnoreCase("gateway.gamma-host.example")
                || host.equalsIgnoreCase("portal.delta-host.example") || host.equalsIgnoreCase("gateway.delta-host.example")
                || host.equalsIgnoreCase("portal.epsilon-host.example") || host.equalsIgnoreCase("gateway.epsilon-host.example")
                || host.equalsIgnoreCase("portal.zeta-host.example") || host.equalsIgnoreCase("gateway.zeta-host.example"));
    }
}
