/*
 * Holds an immutable snapshot of API and IM endpoint lists plus timing and switching limits, built
 * from fixed bootstrap values or by parsing a size-limited JSON document. parse checks every
 * scalar through bounded and each node address through domain and publicIP, drops disabled nodes,
 * and sorts each list by ascending priority. The overload taking a ServiceNode also rejects any
 * node that service node does not allow. addingApi and addingIndependent return new directories
 * and leave this one unchanged. Node supplies the independent and direct classifications that
 * EndpointRace uses to split tiers and phases.
 */
package com.chat.base.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Network directory validation and conversion into priority-ordered endpoint lists. */
public final class NetworkDirectory {
    /**
     * Parsed directories always have a version of at least 1, while bootstrap uses 0.
     */
    public final long version;
    public final int ttlSeconds;
    public final int cooldownSeconds;
    public final int probeTimeoutMs;
    public final int selectionTimeoutMs;
    public final int maxSwitches;
    public final List<Node> api;
    public final List<Node> im;

    private NetworkDirectory(long version, int ttlSeconds, int cooldownSeconds, int probeTimeoutMs, int selectionTimeoutMs,
                             int maxSwitches, List<Node> api, List<Node> im) {
        this.version = version; this.ttlSeconds = ttlSeconds; this.cooldownSeconds = cooldownSeconds;
        this.probeTimeoutMs = probeTimeoutMs; this.selectionTimeoutMs = selectionTimeoutMs; this.maxSwitches = maxSwitches;
        this.api = Collections.unmodifiableList(api); this.im = Collections.unmodifiableList(im);
    }

    /**
     * Parse and bootstrap give origin and connectIP as empty strings when absent, which
     * websocket() and direct() depend on.
     */
    public static final class Node {
        public final String id;
        /** Empty for parsed and bootstrap IM nodes. */
        public final String origin;
        public final String connectIP;
        public final String host;
        public final int port;
        public final int priority;

        public Node(String id, String origin, String connectIP, String host, int port, int priority) {
            this.id = id; this.origin = origin; this.connectIP = connectIP; this.host = host; this.port = port; this.priority = priority;
        }

        /**
         * Identity rests on reserved ids, so a parsed node using one of these ids is also treated
         * as independent.
         */
        public boolean independent() { return id.equals("fixed-pages-api") || id.equals("fixed-pages-im"); }
        /** Independent nodes form the fallback tier. */
        public boolean fallback() { return independent(); }
        public boolean websocket() { return origin.startsWith("wss://"); }
        public boolean direct() { return !connectIP.isEmpty() || isLiteral(host); }
        /**
         * Joins every address field with '|', so nodes differing in any of them get distinct keys.
         */
        public String key() { return id + "|" + origin + "|" + connectIP + "|" + host + "|" + port; }
    }

    public NetworkDirectory addingApi(List<Node> fallback) {
        // Appended after the existing priority-sorted nodes without re-sorting.
        List<Node> combined = new ArrayList<>(api); combined.addAll(fallback);
        return new NetworkDirectory(version, ttlSeconds, cooldownSeconds, probeTimeoutMs, selectionTimeoutMs, maxSwitches, combined, im);
    }

    public NetworkDirectory addingIndependent() {
        List<Node> apiNodes = new ArrayList<>(api);
        List<Node> imNodes = new ArrayList<>(im);
        // Removing first keeps exactly one independent node per list, however often this is
        // called.
        apiNodes.removeIf(node -> node.independent());
        imNodes.removeIf(node -> node.independent());
        // The node is appended last, not placed by its priority of 950.
        apiNodes.add(new Node("fixed-pages-api", "https://legacy-pages.delta.example", "", "legacy-pages.delta.example", 443, 950));
        imNodes.add(new Node("fixed-pages-im", "wss://legacy-pages.delta.example/", "", "legacy-pages.delta.example", 443, 950));
        return new NetworkDirectory(version, ttlSeconds, cooldownSeconds, probeTimeoutMs, selectionTimeoutMs, maxSwitches, apiNodes, imNodes);
    }

    public static NetworkDirectory bootstrap() {
        return bootstrap(ServiceNode.HONG_KONG);
    }

    public static NetworkDirectory bootstrap(ServiceNode node) {
        List<Node> api = new ArrayList<>();
        api.add(new Node("production-api", "https://api.alpha.example", "203.0.113.10", "api.alpha.example", 443, 0));
        List<Node> im = new ArrayList<>();
        im.add(new Node("production-im", "", "", "wss.beta.example", 5100, 0));
        im.add(new Node("production-im-ip", "", "", "203.0.113.10", 5100, 100));
        // Version 0, ttl 600 s, cooldown 300 s, probe 3000 ms, selection 8000 ms and two switches;
        // the same lists result whichever ServiceNode is passed.
        return new NetworkDirectory(0L, 600, 300, 3000, 8000, 2, api, im);
    }

    public static NetworkDirectory parse(String raw) {
        // Size is checked in characters before any JSON parsing.
        if (raw == null || raw.length() > 65536) throw new IllegalArgumentException("directory size");
        JSONObject root = JSON.parseObject(raw);
        // A missing field reads as 0 here, so schema_version and version must both be present.
        if (root == null || root.getIntValue("schema_version") != 1 || root.getLongValue("version") < 1) throw new IllegalArgumentException("directory version");
        int ttl = bounded(root, "ttl_seconds", 60, 3600);
        int cooldown = bounded(root, "cooldown_seconds", 30, 1800);
        int timeout = bounded(root, "probe_timeout_ms", 1000, 5000);
        // Selection may not be shorter than the probe timeout: with probe_timeout_ms 3000, a
        // selection_timeout_ms of 2000 is rejected.
        int selection = bounded(root, "selection_timeout_ms", timeout, 15000);
        int switches = bounded(root, "max_switches", 1, 3);
        // Shared across both arrays, so an id used by an API node cannot be reused by an IM node.
        Set<String> ids = new HashSet<>();
        List<Node> api = parseNodes(root.getJSONArray("api_nodes"), true, ids);
        List<Node> im = parseNodes(root.getJSONArray("im_nodes"), false, ids);
        return new NetworkDirectory(root.getLongValue("version"), ttl, cooldown, timeout, selection, switches, api, im);
    }

    public static NetworkDirectory parse(String raw, ServiceNode node) {
        NetworkDirectory directory = parse(raw);
        // One disallowed node rejects the whole directory rather than being dropped.
        for (Node apiNode : directory.api) if (!node.allowsApi(apiNode.origin, apiNode.connectIP)) throw new IllegalArgumentException("API outside selected node");
        for (Node im : directory.im) if (!node.allowsIm(im.host, im.port)) throw new IllegalArgumentException("IM outside selected node");
        return directory;
    }

    private static List<Node> parseNodes(JSONArray array, boolean api, Set<String> ids) {
        // Between 1 and 24 entries, counting disabled ones.
        if (array == null || array.isEmpty() || array.size() > 24) throw new IllegalArgumentException("node count");
        List<Node> out = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = item.getString("id");
            // Ids are 1 to 64 letters, digits, underscores or hyphens; ids.add fails on a
            // duplicate, and disabled entries still claim their id.
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}") || !ids.add(id)) throw new IllegalArgumentException("node id");
            int priority = bounded(item, "priority", 0, 999);
            String origin = "", connectIP = "", host; int port;
            if (api) {
                URI uri = URI.create(item.getString("url"));
                // A URL without a port is taken as port 443.
                host = uri.getHost(); port = uri.getPort() < 0 ? 443 : uri.getPort();
                // Only a bare https origin passes: a path other than empty or '/', any query,
                // fragment or user info, or a host that is not a plain domain is rejected.
                if (!"https".equals(uri.getScheme()) || !domain(host) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath())) || port < 1 || port > 65535) throw new IllegalArgumentException("API origin");
                origin = "https://" + uri.getRawAuthority();
                connectIP = item.getString("connect_ip") == null ? "" : item.getString("connect_ip");
                if (!connectIP.isEmpty() && !publicIP(connectIP)) throw new IllegalArgumentException("connect IP");
            } else {
                host = item.getString("host");
                port = bounded(item, "port", 1, 65535);
                if (!domain(host) && !publicIP(host)) throw new IllegalArgumentException("IM host");
            }
            // A node is kept only when enabled is literally true. A missing or false flag drops it
            // after validation, and so does a host under .gamma.example.
            if (!host.endsWith(".gamma.example") && Boolean.TRUE.equals(item.getBoolean("enabled"))) out.add(new Node(id, origin, connectIP, host, port, priority));
        }
        // Even when every entry is valid, a list with no enabled node fails.
        if (out.isEmpty()) throw new IllegalArgumentException("no active node");
        // List.sort is stable, so nodes with equal priority keep their input order.
        out.sort((a, b) -> Integer.compare(a.priority, b.priority));
        return out;
    }

    private static int bounded(JSONObject obj, String key, int min, int max) {
        Object value = obj.get(key);
        // Rejects missing keys, strings and fractions: 1.5 differs from its int value 1, and
        // 3000000000 differs from its wrapped int value, so both fail.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) throw new IllegalArgumentException(key);
        int parsed = ((Number) value).intValue();
        if (parsed < min || parsed > max) throw new IllegalArgumentException(key);
        return parsed;
    }
    /**
     * Treats anything with a colon as IPv6 and any run of digits and dots as IPv4, so even '1.2'
     * counts as a literal.
     */
    static boolean isLiteral(String value) { return value != null && (value.contains(":") || value.matches("[0-9.]+")); }
    /**
     * Lowercases the host, then requires 3 to 253 characters and at least one dot. It rejects
     * '..', any IP-literal form and the .local and .localhost suffixes.
     */
    private static boolean domain(String host) { host = host == null ? null : host.toLowerCase(Locale.ROOT); return host != null && !isLiteral(host) && host.matches("(?i)[a-z0-9][a-z0-9.-]{1,251}[a-z0-9]") && host.contains(".") && !host.contains("..") && !host.endsWith(".local") && !host.endsWith(".localhost"); }
    private static boolean publicIP(String value) {
        // Requiring literal form first means getByName parses the text rather than doing a DNS
        // lookup.
        if (!isLiteral(value)) return false;
        try {
            InetAddress address = InetAddress.getByName(value); byte[] raw = address.getAddress();
            // Rejects IPv6 unique-local fc00::/7 addresses (first byte 0xfc or 0xfd), plus
            // unspecified, loopback, link-local, site-local and multicast addresses.
            return !((raw.length == 16 && (raw[0] & 0xfe) == 0xfc) || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress());
        } catch (Exception ignored) { return false; }
    }
}
