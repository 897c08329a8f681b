/*
 * Defines two service regions, fixes one of them per process, and checks or rewrites addresses
 * against that region's origins. initialize pins the selection once, and current reads it. The
 * instance methods check API, IM and web addresses against fixed hosts, map retired SFU and
 * business hosts onto current ones, and keep media links on the API origin. canonicalBusinessUrl
 * feeds mediaUrl, and blocksBusinessUrl screens its output. Both constants carry the same origins,
 * so apart from storageName they behave alike.
 */
package com.chat.base.config;

import java.net.URI;
import java.util.Locale;

/**
 * One startup-fixed service node for Hong Kong and Hangzhou.
 */
public enum ServiceNode {
    HONG_KONG("hong_kong", "生产", "https://api.alpha.example",
            "https://web.beta.example/", "wss://sfu.alpha.example"),
    HANGZHOU("hangzhou", "杭州", "https://api.alpha.example",
            "https://web.beta.example/", "wss://sfu.alpha.example");

    public final String id;
    public final String label;
    public final String apiOrigin;
    public final String webOrigin;
    public final String defaultRtc;

    /**
     * Defaults to HONG_KONG so current() has a value before initialize runs.
     */
    private static ServiceNode selected = HONG_KONG;
    /**
     * Set by the first initialize; after that only a call resolving to the same node is accepted.
     */
    private static boolean initialized;

    ServiceNode(String id, String label, String apiOrigin, String webOrigin,
                String defaultRtc) {
        this.id = id; this.label = label; this.apiOrigin = apiOrigin;
        this.webOrigin = webOrigin; this.defaultRtc = defaultRtc;
    }

    /** Return the node selected for this process. */
    public static ServiceNode current() {
        return selected;
    }

    /** Fix the process node; a different node after initialization requires a restart. */
    public static synchronized void initialize(String persistedId) {
        ServiceNode node = fromStored(persistedId);
        // A call resolving to the already fixed node passes; for example, initialize(null) after
        // HONG_KONG is fixed is accepted.
        if (initialized && selected != node) {
            throw new IllegalStateException("Node switch requires restart");
        }
        selected = node;
        initialized = true;
    }

    /** Map a stored identifier to exactly one supported service node. */
    public static ServiceNode fromStored(String id) {
        // Only the exact id 'hangzhou' selects HANGZHOU; null, empty or unknown ids all fall back
        // to HONG_KONG.
        return HANGZHOU.id.equals(id) ? HANGZHOU : HONG_KONG;
    }

    /** Allow switches only while both snapshots are empty. */
    public static boolean canSwitch(String preferenceSnapshot, String imSnapshot) {
        // Null and empty strings both count as empty.
        return isEmpty(preferenceSnapshot) && isEmpty(imSnapshot);
    }

    private static boolean isEmpty(String value) { return value == null || value.isEmpty(); }

    /** Prefix the storage name for nodes other than the default one. */
    public String storageName(String base) {
        // HANGZHOU.storageName("prefs") gives "hangzhou_prefs", and applying it again leaves that
        // unchanged; HONG_KONG never adds the prefix.
        return this == HONG_KONG || base.startsWith("hangzhou_") ? base : "hangzhou_" + base;
    }

    /**
     * Returns null instead of throwing on malformed input, which callers treat as a rejection or
     * as an empty host.
     */
    private static URI uri(String value) { try { return URI.create(value); } catch (Exception e) { return null; } }
    /**
     * Gives a lowercased host, or an empty string when absent, so later equals checks never see
     * null.
     */
    private static String host(URI uri) { return uri == null || uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT); }
    private static boolean oldDomain(String host) {
        for (String domain : new String[]{"legacy-one.example", "legacy-two.example", "legacy-three.example"}) {
            // Matches the domain itself or any subdomain; a suffix without the dot, as in
            // 'xlegacy-one.example', does not match.
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        return false;
    }
    private static boolean oldIP(String host) {
        return host.equals("203.0.113.17") || host.equals("203.0.113.24") || host.equals("203.0.113.37");
    }
    /**
     * Legacy API hosts are the retired IPs or an 'api.' host under a retired domain.
     */
    private static boolean oldApi(String host) { return oldIP(host) || (host.startsWith("api.") && oldDomain(host)); }

    public boolean allowsApi(String origin, String connectIP) {
        URI uri = uri(origin); String host = host(uri);
        return uri != null && "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                && uri.getQuery() == null && uri.getFragment() == null
                && (isEmpty(uri.getPath()) || "/".equals(uri.getPath()))
                && (uri.getPort() == -1 ? 443 : uri.getPort()) == 443 && host.equals("api.alpha.example")
                && (isEmpty(connectIP) || connectIP.equals("203.0.113.10"));
    }

    public boolean allowsIm(String host, int port) {
        // Both bootstrap IM endpoints pass; any other host or port fails.
        return ("203.0.113.10".equals(host) || "wss.beta.example".equals(host)) && port == 5100;
    }

    /** Normalize an RTC address to wss and map known SFU hosts to the node's default. */
    public String rtcAddress(String raw) {
        if (isEmpty(raw)) return "";
        String value = raw.trim();
        if (value.startsWith("https://")) value = "wss://" + value.substring(8);
        if (!value.contains("://")) value = "wss://" + value;
        URI uri = uri(value); String host = host(uri);
        // Unparseable or non-wss input gives an empty string instead of an exception.
        if (uri == null || !"wss".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getFragment() != null) return "";
        if ((host.equals("sfu.gamma.example") || host.equals("sfu.beta.example"))
                && (uri.getPort() == -1 || uri.getPort() == 443)) {
            return defaultRtc + (uri.getRawPath() == null ? "" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
        // The current SFU host is returned in its normalized form, and any other host yields an
        // empty string.
        return host.equals("sfu.alpha.example") && (uri.getPort() == -1 || uri.getPort() == 443) ? value : "";
    }

    public boolean blocksBusinessUrl(String rawUrl) {
        String host = host(uri(rawUrl));
        // An unparseable URL has an empty host and is not blocked.
        return oldDomain(host) || oldIP(host) || host.equals("gamma.example")
                || host.endsWith(".gamma.example");
    }

    public boolean allowsWeb(String rawUrl) {
        URI uri = uri(rawUrl);
        return uri != null && "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && host(uri).equals(host(uri(webOrigin)));
    }

    public String canonicalBusinessUrl(String rawUrl) {
        String result = rawUrl; URI uri = uri(rawUrl);
        // Anything other than https on the default port is returned unchanged, including relative
        // URLs, whose scheme is null.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) return result;
        String origin = null;
        if (host(uri).equals("api.gamma.example") || host(uri).equals("api.beta.example")) origin = apiOrigin;
        else if (host(uri).equals("web.gamma.example")) origin = "https://web.beta.example";
        if (origin != null) result = origin + (uri.getRawPath() == null ? "" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
        return result;
    }

    /** Allow only known-safe business API paths and force the current node origin. */
    public String mediaUrl(String rawUrl) {
        // Null and empty input pass through unchanged.
        if (isEmpty(rawUrl)) return rawUrl;
        String resolved = canonicalBusinessUrl(rawUrl); URI uri = uri(resolved);
        if (uri == null) return "";
        if (uri.isAbsolute()) {
            // Port 8443 is accepted only on this legacy path, and both the old host and the old
            // port are replaced below.
            if (oldApi(host(uri)) && "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && uri.getFragment() == null && (uri.getPort() == -1 || uri.getPort() == 443 || uri.getPort() == 8443)
                    && oldMediaPath(uri.getRawPath())) {
                // Legacy media links keep their path and query but move onto apiOrigin, and the
                // fragment is never carried over.
                return apiOrigin + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
            if ("https".equals(uri.getScheme()) && "api.alpha.example".equals(host(uri))
                    && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
                return blocksBusinessUrl(resolved) ? "" : resolved;
            }
            // Any other absolute URL, whatever its host, is refused with an empty string.
            return "";
        }
        // A protocol-relative '//host/...' names its own host, so it is refused.
        if (resolved.startsWith("//")) return "";
        return apiOrigin + "/v1/" + (resolved.startsWith("/") ? resolved.substring(1) : resolved);
    }

    /** Media paths that may be moved from legacy API hosts to the current origin. */
    private static boolean oldMediaPath(String path) {
        // '[^/]+' limits the user or group id to one path segment, so '/v1/users/7/avatar' matches
        // but '/v1/users/7/x/avatar' does not.
        return path != null && (path.startsWith("/file/") || path.startsWith("/v1/file/")
                || path.matches("/v1/users/[^/]+/(avatar|profile_cover)")
                || path.matches("/v1/groups/[^/]+/avatar"));
    }
}
