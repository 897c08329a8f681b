package com.chat.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chat.base.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.api.PushApi;

@RunWith(RobolectricTestRunner.class)
public class PushModelTest {
    /**
     * Waits for the n-th badge write; the server counts it before it answers, so the client gets
     * a moment to take the answer and schedule its retry before the device clock moves on.
     */
    private static void answered(int writes) throws InterruptedException {
        StandIn.until(() -> PushApi.writes("erin") == writes);
        assertEquals(writes, PushApi.writes("erin"));
        Thread.sleep(500);
    }

    private static void after(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void failedBadgeUploadIsRetriedAfter2_8And30SecondsThenGivenUpUntilRegisteredAgain() throws Exception {
        StandIn.login("erin");
        PushApi.unavailable("erin", 4);
        PushModel.getInstance().registerBadge(5);
        answered(1);
        after(2);
        answered(2);
        after(8);
        answered(3);
        after(30);
        answered(4);
        after(120);
        Thread.sleep(300);
        assertEquals(4, PushApi.writes("erin"));
        assertNull(PushApi.badge("erin"));

        PushModel.getInstance().registerBadge(5);
        StandIn.until(() -> PushApi.badge("erin") != null);
        assertEquals(Integer.valueOf(5), PushApi.badge("erin"));
    }
}
