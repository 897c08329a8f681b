/*
 * Checks OfficialSupportPolicy, which reads a support configuration map, decides whether and with
 * whom a support conversation is offered, hides one conversation from other users, and builds
 * protected media URLs only on the exact service origin. config fills the enabled,
 * support_available and support_uid keys.
 */
package com.chat.base.support;

import static com.chat.base.support.OfficialSupportPolicy.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OfficialSupportPolicyTest {
    private static Map<String, Object> config(Object enabled, Object available, Object uid) {
        Map<String, Object> map = new HashMap<>();
        map.put("enabled", enabled);
        map.put("support_available", available);
        map.put("support_uid", uid);
        return map;
    }

    @Test
    public void flagsCompareNumericallyAndOnlyForNumbers() {
        // available is true only for numbers equal to 1 of any type, including BigDecimal 1.00;
        // the string "1", 2, 0, NaN, null, a null map and a non-map are false.
        for (Object one : new Object[]{1, 1L, 1.0, new BigDecimal("1.00")}) {
            assertTrue(String.valueOf(one), available(config(1, one, "s")));
        }
        for (Object other : new Object[]{"1", 2, 0, Double.NaN, null}) {
            assertFalse(String.valueOf(other), available(config(1, other, "s")));
        }
        assertFalse(available(null));
        assertFalse(available("support_available=1"));
    }

    @Test
    public void targetNeedsEnabledKnownAvailabilityAndAnotherValidUid() {
        // target returns the uid when enabled equals 1 and availability is 0 or 1, so 0 still
        // yields a target.
        assertEquals("u_20000", target(config(1, 0, "u_20000"), "me"));
        assertEquals("u_20000", target(config(1.0, 1, "u_20000"), "me"));
        // 96 characters is the longest uid accepted; 97 is refused below.
        String longest = "a".repeat(96);
        assertEquals(longest, target(config(1, 1, longest), "me"));
        // A null or empty own uid, or a configuration that is not a map, gives null.
        assertNull(target(config(1, 1, "u_20000"), null));
        assertNull(target(config(1, 1, "u_20000"), ""));
        assertNull(target("u_20000", "me"));
        // Refused: enabled not numerically 1, availability 2 or null, a non-string uid, a space,
        // an empty uid, the caller's own uid and the reserved u_10000, u_10001 and fileHelper ids.
        Object[][] bad = {{0, 1, "u_20000"}, {"1", 1, "u_20000"}, {null, 1, "u_20000"}, {1, 2, "u_20000"},
                {1, null, "u_20000"}, {1, 1, 20000}, {1, 1, "u 1"}, {1, 1, ""}, {1, 1, "a".repeat(97)}, {1, 1, "me"},
                {1, 1, "u_10000"}, {1, 1, "u_10001"}, {1, 1, "fileHelper"}};
        for (Object[] c : bad) {
            assertNull(java.util.Arrays.toString(c), target(config(c[0], c[1], c[2]), "me"));
        }
    }

    @Test
    public void historicalSupportIsHiddenFromPersonConversationsButForItself() {
        // Conversation u_10002 is hidden only when the third argument is true and the viewer is
        // not u_10002 itself.
        assertFalse(showConversation("me", "u_10002", true));
        assertTrue(showConversation("u_10002", "u_10002", true));
        assertTrue(showConversation("me", "u_10002", false));
        assertTrue(showConversation("me", "u_3", true));
        // excludedUnread names u_10002 for every other uid and for null, and is empty for u_10002
        // itself.
        assertEquals("", excludedUnread("u_10002"));
        assertEquals("u_10002", excludedUnread("u_3"));
        assertEquals("u_10002", excludedUnread(null));
    }

    @Test
    public void protectedMediaIsServedOnlyFromTheExactServiceOrigin() {
        // isProtectedMedia matches the customer-service media path case-insensitively.
        assertTrue(isProtectedMedia("https://x.example/V1/Customer-Service/Media/abc"));
        assertFalse(isProtectedMedia(null));
        assertFalse(isProtectedMedia("https://x.example/customer-service/other"));

        // The id is 64 characters; mediaURL accepts exactly this path, relative or already on the
        // service origin, and keeps a port the service origin carries.
        String path = "/v1/customer-service/media/" + "0123456789abcdef".repeat(4);
        String svc = "https://api.alpha.example";
        assertEquals(svc + path, mediaURL(path, svc));
        assertEquals(svc + path, mediaURL(path, svc + "/"));
        assertEquals(svc + path, mediaURL(svc + path, svc));
        assertEquals(svc + ":8443" + path, mediaURL(path, svc + ":8443"));
        // Refused: null, another origin, a port the service lacks, upper case, no leading slash,
        // 63 or 65 id characters, a query and another segment name.
        for (String p : new String[]{null, "https://other.example" + path, svc + ":8443" + path, path.toUpperCase(),
                path.substring(1), path.substring(0, path.length() - 1), path + "0", path + "?x", path.replace("media", "file")}) {
            assertNull(p, mediaURL(p, svc));
        }
        // The service origin must be https with no path, user info, query or fragment; unparsable
        // and relative values give null.
        for (String s : new String[]{null, "http://api.alpha.example", svc + "/base", "https://u@api.alpha.example",
                svc + "?x", svc + "#f", "::bad", "/relative"}) {
            assertNull(s, mediaURL(path, s));
        }
    }
}
