/*
 * Tests link finding in free chat text, URL normalization, and the approval-link review. find
 * returns matches with raw text, offsets and a normalized form. normalize accepts only http(s)
 * URLs or www-prefixed hosts. ApprovalLinkPolicy.reviewUrl accepts only a tightly shaped invite
 * URL and rebuilds it on one fixed host and path. Anything off-pattern must come back null or be
 * left out of the matches.
 */
package com.chat.base.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Link detection in chat text and the review of approval (invite) links found there. */
public class ChatUrlUtilsTest {
    /**
     * Collects matches as "raw -> normalized". It also asserts that each match's start and end
     * offsets cut exactly its raw text out of the input.
     */
    private static List<String> found(String text) {
        List<String> out = new ArrayList<>();
        for (ChatUrlUtils.Match m : ChatUrlUtils.find(text)) {
            assertEquals(m.raw, text.substring(m.start, m.end));
            out.add(m.raw + " -> " + m.normalized);
        }
        return out;
    }

    @Test
    public void findTrimsTrailingPunctuationAndUnbalancedBrackets() {
        assertEquals(List.of("https://a.example/x -> https://a.example/x", "www.b.example -> https://www.b.example"),
                found("see https://a.example/x, and www.b.example."));
        // A bracket pair inside the path is kept. The outer closing bracket has no opener in the
        // URL, so it is cut off.
        assertEquals(List.of("https://en.example/wiki/A_(b) -> https://en.example/wiki/A_(b)"),
                found("(see https://en.example/wiki/A_(b))"));
        // Full-width and ASCII closing brackets are cut off, and so is trailing "!?". A URL
        // directly after CJK text with no space is still found.
        assertEquals(List.of("https://c.example/p -> https://c.example/p", "https://d.example/a -> https://d.example/a",
                        "https://e.example -> https://e.example", "https://h.example/?q=1 -> https://h.example/?q=1"),
                found("访问https://c.example/p） [https://d.example/a] {https://e.example} https://h.example/?q=1!?"));
        // A full-width colon before the link and an ideographic full stop after it are both left
        // out of the match.
        assertEquals(List.of("https://f.example/a -> https://f.example/a"), found("链接：https://f.example/a。好的"));
        // The scheme is lowercased in the normalized form but the host keeps its case. The www
        // prefix is matched case-insensitively.
        assertEquals(List.of("HTTPS://G.example -> https://G.example", "WWW.g.example -> https://WWW.g.example"),
                found("HTTPS://G.example WWW.g.example"));
        // No match is produced for an empty host, a non-http scheme, a host-less URL with only a
        // port, or a mailto address.
        assertTrue(found("http:// x ftp://x.example https://:80 mailto:a@b.example").isEmpty());
        assertTrue(ChatUrlUtils.find(null).isEmpty());
        assertTrue(ChatUrlUtils.find("").isEmpty());
    }

    @Test
    public void normalizeKeepsOnlyHttpUrlsWithAHost() {
        assertEquals("https://www.x.example", ChatUrlUtils.normalize(" www.x.example "));
        assertEquals("http://x.example/a?b", ChatUrlUtils.normalize("http://x.example/a?b"));
        // Each of these must normalize to null: other schemes, a space in the host, an empty host,
        // and a bare host without www or a scheme. The input itself is the assertion message, so a
        // failure names the culprit.
        for (String bad : new String[]{null, "javascript:alert(1)", "mailto:a@b.example", "https://exa mple",
                "https:///path", "x.example/a"}) {
            assertNull(bad, ChatUrlUtils.normalize(bad));
        }
    }

    @Test
    public void approvalLinkIsRebuiltOnTheFirstHostFromTheTwoCheckedValues() {
        // A link on a different accepted host and without the web directory is rebuilt on
        // portal.alpha-host.example under /web/. The two parameter values are copied unchanged.
        assertEquals("https://portal.alpha-host.example/web/invite_detail.html?invite_no=AB_1&auth_code=x-9",
                ApprovalLinkPolicy.reviewUrl(
                        "https://gateway.beta-host.example/invite_detail.html?invite_no=AB_1&auth_code=x-9"));
        // An uppercase scheme and host and an explicit port 443 are accepted. The parameters are
        // written back in a fixed order, invite_no first, whatever order they came in.
        assertEquals("https://portal.alpha-host.example/web/en_invite_detail.html?invite_no=n&auth_code=c",
                ApprovalLinkPolicy.reviewUrl(
                        "HTTPS://PORTAL.ZETA-HOST.EXAMPLE:443/en_invite_detail.html?auth_code=c&invite_no=n"));
        // A 256-character value is accepted; one more character (257) is rejected in the next
        // test.
        String v256 = "a".repeat(256);
        assertNotNull(ApprovalLinkPolicy.reviewUrl(
                "https://portal.gamma-host.example/web/en_invite_detail.html?invite_no=" + v256 + "&auth_code=b"));
    }

    @Test
    public void approvalLinkRejectsAnythingElse() {
        // This base URL with both parameters is the one accepted shape. Each entry below changes a
        // single feature of it.
        String base = "https://portal.alpha-host.example/web/invite_detail.html";
        String q = "?invite_no=a&auth_code=b";
        assertNotNull(ApprovalLinkPolicy.reviewUrl(base + q));
        // Rejected in turn: plain http, a foreign host, a look-alike suffix host, user info, a
        // non-default port, another file name or directory, a missing query, a fragment, a
        // trailing or extra parameter, a missing or repeated parameter, an empty value, characters
        // outside the value alphabet, percent-escapes, an over-long value and a space in a name.
        for (String bad : new String[]{null, "http://portal.alpha-host.example/web/invite_detail.html" + q,
                "https://evil.example/web/invite_detail.html" + q,
                "https://portal.alpha-host.example.evil.example/web/invite_detail.html" + q,
                "https://u@portal.alpha-host.example/web/invite_detail.html" + q,
                "https://portal.alpha-host.example:8443/web/invite_detail.html" + q,
                "https://portal.alpha-host.example/web/other.html" + q,
                "https://portal.alpha-host.example/x/invite_detail.html" + q,
                base, base + q + "#f", base + q + "&", base + q + "&x=1", base + "?invite_no=a",
                base + "?invite_no=a&invite_no=b&auth_code=c", base + "?invite_no=&auth_code=b",
                base + "?invite_no=a.b&auth_code=b", base + "?invite_no=%41&auth_code=b",
                base + "?invite_no=a=1&auth_code=b", base + "?invite_no=" + "a".repeat(257) + "&auth_code=b",
                "https://portal.alpha-host.example/web/invite_detail.html?invite no=a"}) {
            assertNull(bad, ApprovalLinkPolicy.reviewUrl(bad));
        }
    }
}
