/*
 * Exercises ServiceNode, which fixes one service node per process and judges addresses against it:
 * which API, IM, web and RTC origins it accepts, which business URLs it blocks or moves to its own
 * origin, and how media links are rebuilt on its API origin. The first test rewrites the private
 * static fields selected and initialized by reflection and puts them back in a finally block,
 * because every test in the JVM shares that state. The later tests call instance methods on fixed
 * nodes, and their assertions spell out the expected origins.
 */
package com.chat.base.config;

import static com.chat.base.config.ServiceNode.HANGZHOU;
import static com.chat.base.config.ServiceNode.HONG_KONG;
import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceNodeTest {
    private static final ServiceNode N = HONG_KONG;

    @Test
    public void nodeIsFixedForTheProcessOnceInitialized() throws Exception {
        // getDeclaredField throws NoSuchFieldException if either private field is renamed, so such
        // a rename fails this test.
        Field selected = ServiceNode.class.getDeclaredField("selected");
        Field initialized = ServiceNode.class.getDeclaredField("initialized");
        selected.setAccessible(true);
        initialized.setAccessible(true);
        // Both values are saved so the finally block restores the process-wide state whichever
        // assertion fails.
        Object was = selected.get(null), wasInit = initialized.get(null);
        try {
            // With HONG_KONG preselected and initialized cleared, initialize runs as on a fresh
            // process, so the HANGZHOU result comes from the id and not from leftover state.
            selected.set(null, HONG_KONG);
            initialized.set(null, false);
            ServiceNode.initialize("hangzhou");
            assertSame(HANGZHOU, ServiceNode.current());
            // Repeating the same id is accepted without error; a different id or null afterwards
            // throws IllegalStateException and leaves HANGZHOU selected.
            ServiceNode.initialize("hangzhou");
            assertThrows(IllegalStateException.class, () -> ServiceNode.initialize("hong_kong"));
            assertThrows(IllegalStateException.class, () -> ServiceNode.initialize(null));
            assertSame(HANGZHOU, ServiceNode.current());
        } finally {
            selected.set(null, was);
            initialized.set(null, wasInit);
        }
        // fromStored matches the id exactly: only lowercase "hangzhou" yields HANGZHOU, while
        // null, "HANGZHOU", an unknown id and "hong_kong" all give HONG_KONG.
        assertSame(HANGZHOU, ServiceNode.fromStored("hangzhou"));
        for (String id : new String[]{null, "HANGZHOU", "x", "hong_kong"}) assertSame(HONG_KONG, ServiceNode.fromStored(id));
        // canSwitch returns true for null against an empty string, and false for a nonempty value
        // against null or an empty value against a nonempty one.
        assertTrue(ServiceNode.canSwitch(null, ""));
        assertFalse(ServiceNode.canSwitch("a", null));
        assertFalse(ServiceNode.canSwitch("", "b"));
        // HONG_KONG keeps storage names unchanged while HANGZHOU prefixes "hangzhou_", and a name
        // already carrying that prefix, such as "hangzhou_prefs", is not prefixed twice.
        assertEquals("prefs", HONG_KONG.storageName("prefs"));
        assertEquals("hangzhou_prefs", HANGZHOU.storageName("prefs"));
        assertEquals("hangzhou_prefs", HANGZHOU.storageName("hangzhou_prefs"));
    }

    @Test
    public void fileStreamsUseTheNodeFilesDirectory() throws Exception {
        Field selected = ServiceNode.class.getDeclaredField("selected");
        selected.setAccessible(true);
        Object was = selected.get(null);
        Application app = RuntimeEnvironment.getApplication();
        try {
            selected.set(null, HANGZHOU);
            // Mode 0 is Context.MODE_PRIVATE; the single byte 7 is read back below to prove
            // openFileInput reaches the same file.
            try (FileOutputStream out = app.openFileOutput("node.txt", 0)) {
                out.write(7);
            }
            assertTrue(new File(app.getFilesDir(), "node.txt").isFile());
            // fileList must return exactly this name, so no other file may sit in that directory
            // at this point.
            assertEquals(List.of("node.txt"), List.of(app.fileList()));
            try (FileInputStream in = app.openFileInput("node.txt")) {
                assertEquals(7, in.read());
            }
            assertTrue(app.deleteFile("node.txt"));
            assertFalse(new File(app.getFilesDir(), "node.txt").exists());
        } finally {
            selected.set(null, was);
        }
    }

    @Test
    public void apiAndImAllowOnlyTheNodeOrigins() {
        assertTrue(N.allowsApi("https://api.alpha.example", ""));
        assertTrue(N.allowsApi("https://API.alpha.example/", null));
        assertTrue(N.allowsApi("https://api.alpha.example:443", "203.0.113.10"));
        // Each of these breaks the exact origin: plain http, another port, any path, a query, a
        // fragment, user info, a longer host that only starts with the API host, unparsable text
        // and null.
        for (String bad : new String[]{"http://api.alpha.example", "https://api.alpha.example:8443",
                "https://api.alpha.example/v1", "https://api.alpha.example?a=1", "https://api.alpha.example#f",
                "https://u@api.alpha.example", "https://api.alpha.example.evil.example", "not a uri", null}) {
            assertFalse(bad, N.allowsApi(bad, ""));
        }
        assertFalse(N.allowsApi("https://api.alpha.example", "203.0.113.11"));
        // allowsIm needs both an accepted host and port 5100; the same host on 443, an unknown
        // host and a null host are refused, and HANGZHOU also accepts 203.0.113.10.
        assertTrue(N.allowsIm("wss.beta.example", 5100));
        assertTrue(HANGZHOU.allowsIm("203.0.113.10", 5100));
        assertFalse(N.allowsIm("wss.beta.example", 443));
        assertFalse(N.allowsIm("other.example", 5100));
        assertFalse(N.allowsIm(null, 5100));
    }

    @Test
    public void rtcAddressIsNormalizedToWssAndKnownSfuHostsMapToTheDefault() {
        assertEquals("wss://sfu.alpha.example", N.rtcAddress("sfu.alpha.example"));
        assertEquals("wss://sfu.alpha.example/rtc", N.rtcAddress("https://sfu.alpha.example/rtc"));
        assertEquals("wss://sfu.alpha.example:443/x?y=1", N.rtcAddress(" wss://sfu.alpha.example:443/x?y=1 "));
        // The gamma and beta SFU hosts are rewritten to sfu.alpha.example; in the beta case the
        // :443 port is dropped rather than carried over.
        assertEquals("wss://sfu.alpha.example/rtc?t=1", N.rtcAddress("wss://sfu.gamma.example/rtc?t=1"));
        assertEquals("wss://sfu.alpha.example", N.rtcAddress("https://sfu.beta.example:443"));
        // Refusal is an empty string, not null: even a known host fails on port 7880, and ws,
        // http, a fragment, user info or an unknown host fail too.
        for (String bad : new String[]{null, "", "wss://sfu.gamma.example:7880/rtc", "ws://sfu.alpha.example",
                "http://sfu.alpha.example", "wss://sfu.alpha.example#f", "wss://u@sfu.alpha.example",
                "wss://sfu.alpha.example:7880", "wss://other.example"}) {
            assertEquals(String.valueOf(bad), "", N.rtcAddress(bad));
        }
    }

    @Test
    public void businessUrlsAreBlockedAllowedOrMovedToTheCurrentOrigin() {
        for (String blocked : new String[]{"https://legacy-one.example/x", "https://api.legacy-two.example",
                "https://203.0.113.24/", "https://gamma.example", "https://web.gamma.example/a"}) {
            assertTrue(blocked, N.blocksBusinessUrl(blocked));
        }
        for (String open : new String[]{"https://xlegacy-one.example", "https://api.alpha.example", "bad uri"}) {
            assertFalse(open, N.blocksBusinessUrl(open));
        }
        // allowsWeb accepts web.beta.example over https with any path and query on the default or
        // 443 port only.
        assertTrue(N.allowsWeb("https://web.beta.example/any/path?x"));
        assertTrue(N.allowsWeb("https://web.beta.example:443/"));
        for (String bad : new String[]{"http://web.beta.example", "https://web.beta.example:8443",
                "https://u@web.beta.example", "https://api.alpha.example"}) {
            assertFalse(bad, N.allowsWeb(bad));
        }
        // canonicalBusinessUrl moves gamma and beta API hosts to api.alpha.example and web.gamma
        // to web.beta, keeping path, query and fragment while normalizing an upper-case scheme and
        // :443 away.
        assertEquals("https://api.alpha.example/v1/a?b=1#c", N.canonicalBusinessUrl("https://api.gamma.example/v1/a?b=1#c"));
        assertEquals("https://api.alpha.example/x", N.canonicalBusinessUrl("HTTPS://api.beta.example:443/x"));
        assertEquals("https://web.beta.example/p", N.canonicalBusinessUrl("https://web.gamma.example/p"));
        // URLs it cannot map come back unchanged: plain http, a nonstandard port, user info, an
        // unknown host and unparsable text.
        for (String same : new String[]{"http://api.gamma.example/x", "https://api.gamma.example:8443/x",
                "https://u@api.gamma.example/", "https://other.example/x", "bad uri"}) {
            assertEquals(same, N.canonicalBusinessUrl(same));
        }
    }

    @Test
    public void mediaUrlForcesTheCurrentApiOrigin() {
        String api = "https://api.alpha.example";
        // null stays null and an empty string stays empty; a relative path, with or without a
        // leading slash, goes under the API origin plus /v1.
        assertNull(N.mediaUrl(null));
        assertEquals("", N.mediaUrl(""));
        assertEquals(api + "/v1/file/a.png", N.mediaUrl("/file/a.png"));
        assertEquals(api + "/v1/file/a.png", N.mediaUrl("file/a.png"));
        assertEquals(api + "/v1/users/u1/avatar?s=1", N.mediaUrl("https://api.legacy-one.example:8443/v1/users/u1/avatar?s=1"));
        assertEquals(api + "/v1/groups/g1/avatar", N.mediaUrl("https://api.legacy-three.example/v1/groups/g1/avatar"));
        assertEquals(api + "/file/x.png", N.mediaUrl("https://203.0.113.17/file/x.png"));
        assertEquals(api + "/v1/x", N.mediaUrl("https://api.gamma.example/v1/x"));
        assertEquals(api + "/v1/x", N.mediaUrl(api + "/v1/x"));
        // Each yields "": a protocol-relative link, a legacy host without the api prefix, an
        // avatar path with an extra segment, another /v1 path, a fragment, port 9443, http, the
        // current host on 8443, a foreign CDN, unparsable text and a mailto link.
        for (String bad : new String[]{"//evil.example/x", "https://legacy-one.example/file/x",
                "https://api.legacy-one.example/v1/users/u1/x/avatar", "https://api.legacy-one.example/v1/other",
                "https://api.legacy-one.example/file/x#f", "https://api.legacy-one.example:9443/file/x",
                "http://203.0.113.17/file/x", "https://api.alpha.example:8443/v1/x", "http://api.alpha.example/v1/x",
                "https://cdn.example/x.png", "bad uri", "mailto:x@y.example"}) {
            assertEquals(bad, "", N.mediaUrl(bad));
        }
    }
}
