/*
 * Turns a banner's raw type and target into something the app can open: a web URL, an in-app route
 * name, or UNSUPPORTED. External links are normalized, moved off legacy hosts and checked against
 * the current service node, while content ids and routes must match fixed patterns.
 */
package com.chat.uikit.banner;

import com.chat.base.config.ServiceNode;
import com.chat.base.utils.ChatUrlUtils;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class BannerTargetPolicy {
    /**
     * Allows only unreserved URL characters, so a matching id adds no slash, query or fragment to
     * the built URL.
     */
    private static final Pattern CONTENT_ID = Pattern.compile("[A-Za-z0-9._~-]+");

    private BannerTargetPolicy() {
    }

    public static final class Target {
        public enum Kind {
            WEB,
            IN_APP,
            UNSUPPORTED
        }

        public final Kind kind;
        public final String value;

        private Target(Kind kind, String value) {
            this.kind = kind;
            this.value = value;
        }

        private static Target web(String url) {
            return new Target(Kind.WEB, url);
        }

        private static Target inApp(String value) {
            return new Target(Kind.IN_APP, value);
        }

        private static Target unsupported() {
            // Empty value, so callers can check kind alone.
            return new Target(Kind.UNSUPPORTED, "");
        }
    }

    public static Target resolve(String rawType, String rawTarget) {
        return resolve(ServiceNode.current(), rawType, rawTarget);
    }

    static Target resolve(ServiceNode node, String rawType, String rawTarget) {
        if (rawType == null || rawTarget == null) return Target.unsupported();
        // Type matching ignores case and spaces, so " news " counts as NEWS.
        String type = rawType.trim().toUpperCase(Locale.ROOT);
        String target = rawTarget.trim();
        if (target.isEmpty()) return Target.unsupported();

        if ("EXTERNAL".equals(type)) {
            String normalized = rewriteOwnedWebUrl(ChatUrlUtils.normalize(target));
            // The web allowance is checked only for that one node, while the business block list
            // applies on every node.
            if ((node == ServiceNode.HANGZHOU && !node.allowsWeb(normalized))
                    || node.blocksBusinessUrl(normalized)) {
                return Target.unsupported();
            }
            return normalized == null ? Target.unsupported() : Target.web(normalized);
        }
        if ("NEWS".equals(type) || "ACTIVITY".equals(type)) {
            // Type "news" with target "abc-1" gives the node's web origin followed by
            // "news/abc-1"; "a/b" fails the pattern.
            return CONTENT_ID.matcher(target).matches()
                    ? Target.web(node.webOrigin + type.toLowerCase(Locale.ROOT) + "/" + target)
                    : Target.unsupported();
        }
        if ("IN_APP".equals(type)) {
            while (target.startsWith("/")) target = target.substring(1);
            String route = target.toLowerCase(Locale.ROOT);
            if ("chat".equals(route)) route = "messages";
            if ("social".equals(route)) route = "moments";
            // Only these five route names open in the app; anything else is UNSUPPORTED.
            return Set.of("messages", "contacts", "moments", "me", "brick").contains(route)
                    ? Target.inApp(route)
                    : Target.unsupported();
        }
        return Target.unsupported();
    }

    private static String rewriteOwnedWebUrl(String target) {
        // Maps the legacy web hosts onto the current web origin.
        if (target == null) return null;
        try {
            URI uri = URI.create(target);
            // A URL with no host is treated as an empty host and so is returned unchanged.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!host.equals("web.legacy-a.example") && !host.equals("web.legacy-b.example")
                    && !host.equals("web.legacy-c.example")) {
                return target;
            }
            // Only plain https URLs on the default port are rewritten.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return target;
            }
            // Keeps the raw path and query but drops the port, so ".../a/b?x=1" becomes the
            // current origin plus "/a/b?x=1".
            return "https://web.current.example" + (uri.getRawPath() == null ? "" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (IllegalArgumentException e) {
            // Strings that URI cannot parse are passed through unchanged for the later checks.
            return target;
        }
    }
}
