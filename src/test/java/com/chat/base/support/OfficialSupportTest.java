/*
 * Checks that a login leads to an asynchronous fetch of the official support target and that
 * logging out clears it. refreshTarget reports the value through the callback it is given. The
 * test waits for that callback before it reads available() or target(). The logout must come last,
 * because it ends the session whose target is being checked.
 */
package com.chat.base.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chat.base.StandIn;
import com.chat.base.config.WKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OfficialSupportTest {
    @Test
    public void targetComesFromTheServerAndEndsWithTheSession() throws Exception {
        StandIn.login("u_cs");
        AtomicReference<String> target = new AtomicReference<>();
        OfficialSupport.refreshTarget(target::set);
        // StandIn.until waits for the callback; reading target() before it fires could still give
        // null.
        StandIn.until(() -> target.get() != null);
        assertEquals("u_support", target.get());
        assertTrue(OfficialSupport.available());
        WKConfig.getInstance().logout();
        // Logging out through WKConfig must drop the stored target by itself; no new refresh is
        // made before target() returns null.
        assertNull(OfficialSupport.target());
    }
}
