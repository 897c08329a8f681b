/*
 * Unit tests of NetworkDirectory.parse and of the helpers that extend a parsed or bootstrap
 * directory. VALID is the base document. rejects swaps one substring in it and expects parse to
 * throw IllegalArgumentException, but first asserts the swap changed the text, so a search string
 * that matches nothing cannot pass unnoticed. The two-argument parse also takes a ServiceNode; the
 * edits in selectedNodeRejectsDirectoriesOutsideIt parse without one but fail against HANGZHOU.
 */
package com.chat.base.config;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NetworkDirectoryTest {
    /**
     * The api nodes list b with priority 20 before a with priority 10, plus a disabled "off" node.
     * im1 and im2 share priority 5, and im3 has no enabled field.
     */
    private static final String VALID = "{\"schema_version\":1,\"version\":7,\"ttl_seconds\":600,\"cooldown_seconds\":300,"
            + "\"probe_timeout_ms\":3000,\"selection_timeout_ms\":3000,\"max_switches\":2,\"api_nodes\":["
            + "{\"id\":\"b\",\"priority\":20,\"url\":\"https://api.alpha.example\",\"connect_ip\":\"203.0.113.10\",\"enabled\":true},"
            + "{\"id\":\"a\",\"priority\":10,\"url\":\"https://api.alpha.example:443/\",\"enabled\":true},"
            + "{\"id\":\"off\",\"priority\":0,\"url\":\"https://api.alpha.example\",\"enabled\":false},"
            + "{\"id\":\"g\",\"priority\":0,\"url\":\"https://api.gamma.example\",\"enabled\":true}],\"im_nodes\":["
            + "{\"id\":\"im1\",\"priority\":5,\"host\":\"wss.beta.example\",\"port\":5100,\"enabled\":true},"
            + "{\"id\":\"im2\",\"priority\":5,\"host\":\"203.0.113.10\",\"port\":5100,\"enabled\":true},"
            + "{\"id\":\"im3\",\"priority\":1,\"host\":\"wss.beta.example\",\"port\":5100}]}";

    private static List<String> ids(List<NetworkDirectory.Node> nodes) {
        List<String> out = new ArrayList<>();
        for (NetworkDirectory.Node n : nodes) out.add(n.id);
        return out;
    }

    private static void rejects(String from, String to) {
        String raw = VALID.replace(from, to);
        // The message names the searched substring, so a failed match points at the edit that did
        // nothing.
        assertNotEquals(from, VALID, raw);
        assertThrows(to, IllegalArgumentException.class, () -> NetworkDirectory.parse(raw));
    }

    @Test
    public void parseKeepsEnabledNodesInStablePriorityOrder() {
        // Padding with spaces brings the text to exactly 65536 characters, which is accepted; the
        // final assertion shows that 65537 characters are rejected.
        NetworkDirectory d = NetworkDirectory.parse(VALID + " ".repeat(65536 - VALID.length()), ServiceNode.HONG_KONG);
        // List.of compares element by element with equals, so version must be a long and the other
        // five must be ints, for example 7L against 600.
        assertEquals(List.of(7L, 600, 300, 3000, 3000, 2),
                List.of(d.version, d.ttlSeconds, d.cooldownSeconds, d.probeTimeoutMs, d.selectionTimeoutMs, d.maxSwitches));
        // a, with priority 10, comes before b, with priority 20. The equal-priority im1 and im2
        // keep their document order, and im3 is not kept.
        assertEquals(List.of("a", "b"), ids(d.api));
        assertEquals(List.of("im1", "im2"), ids(d.im));
        NetworkDirectory.Node a = d.api.get(0), b = d.api.get(1), im2 = d.im.get(1);
        assertEquals("https://api.alpha.example:443", a.origin);
        // b's URL names no port, so it gets 443, the https default.
        assertEquals(443, b.port);
        // A node without connect_ip gets an empty string and is not direct, while b, which has
        // one, is direct.
        assertEquals("", a.connectIP);
        assertFalse(a.direct());
        assertTrue(b.direct());
        // im2's host is an IP literal, so it has no origin and counts as direct.
        assertEquals("", im2.origin);
        assertTrue(im2.direct());
        assertFalse(d.im.get(0).direct() || d.im.get(0).websocket() || a.independent());
        // The parsed lists cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> d.api.add(a));
        assertThrows(IllegalArgumentException.class, () -> NetworkDirectory.parse(VALID + " ".repeat(65537 - VALID.length())));
    }

    @Test
    public void parseRejectsBadHeaderValues() {
        assertThrows(IllegalArgumentException.class, () -> NetworkDirectory.parse(null));
        rejects("\"schema_version\":1", "\"schema_version\":2");
        // version must be at least 1.
        rejects("\"version\":7", "\"version\":0");
        // ttl_seconds is accepted at 600 and rejected at 59, at 3601, as a fraction and as a
        // string.
        rejects("\"ttl_seconds\":600", "\"ttl_seconds\":59");
        rejects("\"ttl_seconds\":600", "\"ttl_seconds\":3601");
        rejects("\"ttl_seconds\":600", "\"ttl_seconds\":600.5");
        rejects("\"ttl_seconds\":600", "\"ttl_seconds\":\"600\"");
        // Each remaining timing field is rejected just past a bound: cooldown 29, probe 5001,
        // selection 2999.
        rejects("\"cooldown_seconds\":300", "\"cooldown_seconds\":29");
        rejects("\"probe_timeout_ms\":3000", "\"probe_timeout_ms\":5001");
        rejects("\"selection_timeout_ms\":3000", "\"selection_timeout_ms\":2999");
        rejects("\"max_switches\":2", "\"max_switches\":4");
        // 4294967298 is 2^32 + 2, which a cut to 32 bits would read as an allowed 2; it must be
        // rejected as out of range.
        rejects("\"max_switches\":2", "\"max_switches\":4294967298");
        // Removing the max_switches field altogether is also rejected.
        rejects("\"max_switches\":2,", "");
    }

    @Test
    public void parseRejectsBadNodes() {
        // The api list becomes empty and its nodes move under an unknown key "x"; parse rejects
        // this text.
        rejects("\"api_nodes\":[", "\"api_nodes\":[],\"x\":[");
        // Renaming im_nodes to im is rejected too.
        rejects("\"im_nodes\"", "\"im\"");
        StringBuilder many = new StringBuilder("\"api_nodes\":[");
        // Puts 21 id-only nodes ahead of the four, for 25 api entries in all.
        for (int i = 0; i < 21; i++) many.append("{\"id\":\"n").append(i).append("\"},");
        rejects("\"api_nodes\":[", many.toString());
        // Ids must be unique across the api and im lists.
        rejects("\"id\":\"im1\"", "\"id\":\"a\"");
        // A disabled node still counts for uniqueness, so renaming "off" to b is rejected.
        rejects("\"id\":\"off\"", "\"id\":\"b\"");
        // Ids may not contain a space, and a 65-character id is rejected.
        rejects("\"id\":\"a\"", "\"id\":\"a b\"");
        rejects("\"id\":\"a\"", "\"id\":\"" + "a".repeat(65) + "\"");
        // A priority of 1000 is rejected.
        rejects("\"priority\":20", "\"priority\":1000");
        // Rejected URLs: plain http, a path, a query, an IP literal, a .local name, user info,
        // port 0 and localhost.
        for (String url : new String[]{"http://api.alpha.example", "https://api.alpha.example/v1", "https://api.alpha.example?q",
                "https://203.0.113.10", "https://api.local", "https://u@api.alpha.example", "https://api.alpha.example:0",
                "https://localhost"}) {
            rejects("\"url\":\"https://api.alpha.example:443/\"", "\"url\":\"" + url + "\"");
        }
        // connect_ip rejects private, loopback, link-local, multicast and unspecified IPv4, IPv6
        // unique-local and loopback, and anything that is not an IP.
        for (String ip : new String[]{"10.0.0.1", "127.0.0.1", "192.168.1.1", "169.254.1.1", "224.0.0.1", "0.0.0.0",
                "fd00::1", "::1", "api.alpha.example"}) {
            rejects("\"connect_ip\":\"203.0.113.10\"", "\"connect_ip\":\"" + ip + "\"");
        }
        // im hosts reject localhost, a private IPv4, an empty label, a .localhost suffix and a
        // label that starts with a hyphen.
        for (String host : new String[]{"localhost", "172.16.0.1", "wss..beta.example", "wss.beta.example.localhost", "-a.example"}) {
            rejects("\"host\":\"203.0.113.10\"", "\"host\":\"" + host + "\"");
        }
        // The following im2 id is included in the match so that only im1's port changes; 0 and
        // 65536 are both out of range.
        rejects("\"port\":5100,\"enabled\":true},{\"id\":\"im2\"", "\"port\":0,\"enabled\":true},{\"id\":\"im2\"");
        rejects("\"port\":5100,\"enabled\":true},{\"id\":\"im2\"", "\"port\":65536,\"enabled\":true},{\"id\":\"im2\"");
        // Disables b and removes a's enabled field, so neither of the two api nodes kept by VALID
        // stays enabled; parse rejects this text.
        rejects("\"enabled\":true},{\"id\":\"a\",\"priority\":10,\"url\":\"https://api.alpha.example:443/\",\"enabled\":true",
                "\"enabled\":false},{\"id\":\"a\",\"priority\":10,\"url\":\"https://api.alpha.example:443/\"");
    }

    @Test
    public void selectedNodeRejectsDirectoriesOutsideIt() {
        // Each edit changes one address: b's connect_ip, a's host, im1's port or im2's IP.
        for (String[] edit : new String[][]{{"203.0.113.10\",\"enabled", "203.0.113.11\",\"enabled"},
                {"https://api.alpha.example:443/", "https://api2.alpha.example"},
                {"\"host\":\"wss.beta.example\",\"port\":5100", "\"host\":\"wss.beta.example\",\"port\":5101"},
                {"\"host\":\"203.0.113.10\"", "\"host\":\"203.0.113.12\""}}) {
            String raw = VALID.replace(edit[0], edit[1]);
            assertNotEquals(edit[1], VALID, raw);
            NetworkDirectory.parse(raw);
            assertThrows(edit[1], IllegalArgumentException.class, () -> NetworkDirectory.parse(raw, ServiceNode.HANGZHOU));
        }
    }

    @Test
    public void independentNodesAreAddedOnceAsTheFallbackTier() {
        // The bootstrap directory has version 0 and its own fixed node ids.
        NetworkDirectory boot = NetworkDirectory.bootstrap();
        assertEquals(0L, boot.version);
        assertEquals(List.of("production-api"), ids(boot.api));
        assertEquals(List.of("production-im", "production-im-ip"), ids(boot.im));
        // Applying addingIndependent twice appends each fixed-pages node only once, after the
        // existing nodes.
        NetworkDirectory twice = boot.addingIndependent().addingIndependent();
        assertEquals(List.of("production-api", "fixed-pages-api"), ids(twice.api));
        assertEquals(List.of("production-im", "production-im-ip", "fixed-pages-im"), ids(twice.im));
        // The added api node is a fallback and the added im node is a websocket; the bootstrap api
        // node is not a fallback.
        assertTrue(twice.api.get(1).fallback() && twice.im.get(2).websocket());
        assertFalse(twice.api.get(0).fallback());

        // Renaming b gives the parsed directory its own fixed-pages-api node, which already counts
        // as independent.
        NetworkDirectory parsed = NetworkDirectory.parse(VALID.replace("\"id\":\"b\"", "\"id\":\"fixed-pages-api\""));
        NetworkDirectory.Node own = parsed.api.get(1);
        assertTrue(own.independent());
        // Adding the independent nodes then keeps a single fixed-pages-api entry, and that entry
        // takes the legacy-pages origin.
        NetworkDirectory withFixed = parsed.addingIndependent();
        assertEquals(List.of("a", "fixed-pages-api"), ids(withFixed.api));
        assertEquals("https://legacy-pages.delta.example", withFixed.api.get(1).origin);

        NetworkDirectory.Node extra = new NetworkDirectory.Node("x", "https://x.example", "", "x.example", 443, -5);
        // addingApi appends x after the existing nodes even though its priority is -5, and it
        // reuses the im node objects unchanged.
        NetworkDirectory added = parsed.addingApi(List.of(extra));
        assertEquals(List.of("a", "fixed-pages-api", "x"), ids(added.api));
        assertSame(parsed.im.get(0), added.im.get(0));
        // Two nodes that differ only in port have different keys.
        assertNotEquals(extra.key(), new NetworkDirectory.Node("x", "https://x.example", "", "x.example", 8443, -5).key());
    }
}
