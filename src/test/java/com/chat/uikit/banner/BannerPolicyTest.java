/*
 * Plain JUnit tests of banner filtering and of resolving a banner's type and target into a WEB,
 * IN_APP or UNSUPPORTED destination for a service node. resolved flattens a Target to kind, a
 * space, then value, so an expected "UNSUPPORTED " means the value part is empty.
 */
package com.chat.uikit.banner;

import static com.chat.base.config.ServiceNode.HANGZHOU;
import static com.chat.base.config.ServiceNode.HONG_KONG;
import static org.junit.Assert.*;

import com.chat.base.config.ServiceNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Which banners show, and where a tap on one leads. */
public class BannerPolicyTest {
    /**
     * Only id and sort order are set, since the policy is tested on those two fields alone.
     */
    private static BannerItem item(long id, int sort) {
        BannerItem item = new BannerItem();
        item.id = id;
        item.sort_order = sort;
        return item;
    }

    private static String resolved(ServiceNode node, String type, String target) {
        BannerTargetPolicy.Target t = BannerTargetPolicy.resolve(node, type, target);
        return t.kind + " " + t.value;
    }

    @Test
    public void visibleItemsDropsInvalidSortsStablyAndKeepsThree() {
        // By index: 0 has id 0 and sort 0, 1 is null, 2 has id 5 and sort 2, 3 has id 6 and sort
        // 1, 4 has id 7 and sort 1, 5 has id 8 and sort 0, 6 has id -1 and sort -5. The expected
        // [5, 3, 4] drops null, id 0 and the negative item, orders by sort with the tie 3 before 4
        // kept in input order, and keeps three, which cuts index 2.
        List<BannerItem> input = Arrays.asList(item(0, 0), null, item(5, 2), item(6, 1), item(7, 1), item(8, 0), item(-1, -5));
        List<BannerItem> before = new ArrayList<>(input);
        List<BannerItem> shown = BannerPolicy.visibleItems(input);
        assertEquals(Arrays.asList(input.get(5), input.get(3), input.get(4)), shown);
        // visibleItems must leave the caller's list unchanged.
        assertEquals(before, input);
        // With fewer than three valid items all are kept, sort 1 before sort 2, and a null list
        // gives an empty result rather than null.
        assertEquals(Arrays.asList(input.get(3), input.get(2)), BannerPolicy.visibleItems(Arrays.asList(input.get(2), input.get(3))));
        assertTrue(BannerPolicy.visibleItems(null).isEmpty());
    }

    @Test
    public void externalTargetsAreNormalizedRewrittenAndChecked() {
        // Type and target are trimmed and the type matched without case, and a bare host gets
        // https put in front.
        assertEquals("WEB https://www.shop.example/a", resolved(HONG_KONG, " external ", " www.shop.example/a "));
        // legacy-a is rewritten to the current host, with the default port dropped and the host
        // case folded but path and query kept; legacy-b and legacy-c pass unchanged under
        // HONG_KONG, keeping http and the fragment.
        assertEquals("WEB https://web.current.example/p?q=1",
                resolved(HONG_KONG, "EXTERNAL", "https://WEB.legacy-a.example:443/p?q=1"));
        assertEquals("WEB http://web.legacy-b.example/p", resolved(HONG_KONG, "EXTERNAL", "http://web.legacy-b.example/p"));
        assertEquals("WEB https://web.legacy-c.example/p#f", resolved(HONG_KONG, "EXTERNAL", "https://web.legacy-c.example/p#f"));
        assertEquals("WEB https://web.beta.example/x", resolved(HANGZHOU, "EXTERNAL", "https://web.beta.example/x"));
        // Other hosts, the javascript and ftp schemes and a blank target are refused; passing bad
        // as the message names the input that slipped through.
        for (String bad : new String[]{"https://legacy-one.example/x", "https://news.gamma.example", "javascript:alert(1)",
                "ftp://web.beta.example", "   "}) {
            assertEquals(bad, "UNSUPPORTED ", resolved(HONG_KONG, "EXTERNAL", bad));
        }
        // HANGZHOU allows fewer hosts: shop and legacy-a resolve under HONG_KONG but are refused
        // here, as is gamma.
        for (String bad : new String[]{"https://shop.example/a", "https://web.legacy-a.example/p", "https://web.gamma.example/"}) {
            assertEquals(bad, "UNSUPPORTED ", resolved(HANGZHOU, "EXTERNAL", bad));
        }
        // A null type, a null target and an unknown type are each refused.
        assertEquals("UNSUPPORTED ", resolved(HONG_KONG, null, "https://web.beta.example"));
        assertEquals("UNSUPPORTED ", resolved(HONG_KONG, "EXTERNAL", null));
        assertEquals("UNSUPPORTED ", resolved(HONG_KONG, "LINK", "https://web.beta.example"));
    }

    @Test
    public void contentAndInAppTargets() {
        // news and activity build a web.beta URL from the trimmed id, which may hold dot, tilde,
        // hyphen and underscore; a space, a path with slash, a percent escape or a query mark is
        // refused.
        assertEquals("WEB https://web.beta.example/news/42", resolved(HONG_KONG, "news", " 42 "));
        assertEquals("WEB https://web.beta.example/activity/a.b~c-_", resolved(HANGZHOU, "Activity", "a.b~c-_"));
        for (String bad : new String[]{"4 2", "../x", "%41", "a?b"}) {
            assertEquals(bad, "UNSUPPORTED ", resolved(HONG_KONG, "NEWS", bad));
        }
        // Route names are matched after stripping leading slashes and folding case; chat maps to
        // messages and social to moments, and the other names map to themselves.
        String[][] routes = {{"/chat", "messages"}, {"//Social", "moments"}, {"ME", "me"}, {"brick", "brick"},
                {"contacts", "contacts"}, {"messages", "messages"}};
        for (String[] r : routes) {
            assertEquals(r[0], "IN_APP " + r[1], resolved(HONG_KONG, "in_app", r[0]));
        }
        // An unknown route, a bare slash and a route with a sub path are refused.
        for (String bad : new String[]{"settings", "/", "chat/1"}) {
            assertEquals(bad, "UNSUPPORTED ", resolved(HONG_KONG, "IN_APP", bad));
        }
    }
}
