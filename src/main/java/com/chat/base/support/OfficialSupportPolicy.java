/*
 * Pure checks over the remote customer-service config map and media URLs, holding no state. A
 * support target is accepted only when the config is enabled, its availability flag is 0 or 1, and
 * the uid is well formed and is neither the caller nor a system account. Media paths are pinned to
 * one HTTPS origin, and the historical support channel is filtered from person conversation lists.
 */
package com.chat.base.support;

import com.chat.base.config.WKSystemAccount;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class OfficialSupportPolicy {
    private static final Pattern UID = Pattern.compile("[A-Za-z0-9_-]{1,96}");
    private static final Pattern MEDIA_PATH = Pattern.compile("/v1/customer-service/media/[a-f0-9]{64}");
    private static final String MEDIA_PREFIX = "/v1/customer-service/media/";
    private static final String HISTORICAL_SUPPORT = "u_10002";
    private OfficialSupportPolicy() {
    }

    /**
     * Numbers are compared by value through BigDecimal, so 1, 1L and 1.0 all equal flag 1; a
     * non-number such as the string "1" fails, and NaN or infinity throws on parsing and yields
     * false.
     */
    private static boolean flag(Object value, int flag) {
        if (!(value instanceof Number)) return false;
        try { return new BigDecimal(value.toString()).compareTo(BigDecimal.valueOf(flag)) == 0; }
        catch (NumberFormatException ignored) { return false; }
    }

    public static boolean available(Object config) {
        return config instanceof Map && flag(((Map<?, ?>) config).get("support_available"), 1);
    }

    public static String target(Object config, String currentUid) {
        if (!(config instanceof Map) || currentUid == null || currentUid.isEmpty()) return null;
        Map<?, ?> map = (Map<?, ?>) config;
        Object available = map.get("support_available");
        Object target = map.get("support_uid");
        // Availability must be exactly 0 or 1 even though only the target is returned here, so a
        // value like 2 rejects the whole config.
        if (!flag(map.get("enabled"), 1) || !(flag(available, 0) || flag(available, 1))
                || !(target instanceof String) || !UID.matcher((String) target).matches()
                || currentUid.equals(target) || WKSystemAccount.system_team.equals(target) || WKSystemAccount.system_service.equals(target)
                || WKSystemAccount.system_file_helper.equals(target)) {
            return null;
        }
        return (String) target;
    }

    /** Historical support is hidden from person conversations for everyone
     *  except the support account itself. */
    public static boolean showConversation(String uid, String conversationChannel, boolean channelIsPerson) {
        // Example: a person channel with the historical id is hidden unless uid is that same id;
        // non-person channels always pass.
        return !channelIsPerson || !HISTORICAL_SUPPORT.equals(conversationChannel) || HISTORICAL_SUPPORT.equals(uid);
    }

    /** The aggregate may only exclude the exact historical channel id. */
    public static String excludedUnread(String channelId) {
        return HISTORICAL_SUPPORT.equals(channelId) ? "" : HISTORICAL_SUPPORT;
    }

    public static boolean isProtectedMedia(String url) {
        // Matched case-insensitively anywhere in the string, so this is broader than the exact
        // path mediaURL accepts.
        return url != null && url.toLowerCase(Locale.ROOT).contains("/customer-service/media");
    }

    // Accept only a relative media path or one on the exact service origin.
    public static String mediaURL(String path, String service) {
        if (path == null || service == null || path.length() > 512) return null;
        try {
            URI base = URI.create(service);
            // The service must be a bare HTTPS origin: user info, a query, a fragment or a
            // non-root path rejects it outright.
            if (!"https".equals(base.getScheme()) || base.getHost() == null || base.getRawUserInfo() != null
                    || base.getRawQuery() != null || base.getRawFragment() != null) return null;
            String rawPath = base.getRawPath();
            if (!rawPath.isEmpty() && !"/".equals(rawPath)) return null;
            String origin = "https://" + base.getRawAuthority();
            // An absolute URL is cut to its path only when it starts with exactly this origin plus
            // a slash; another host or letter case keeps the full string, which then fails the
            // path pattern.
            if (path.startsWith(origin + "/")) path = path.substring(origin.length());
            return MEDIA_PATH.matcher(path).matches() ? origin + path : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }}
