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
    /** Waits for the answer to the n-th badge write, then for the retry it schedules, if any. */
    private static void answered(int writes, boolean retry) throws InterruptedException {
        StandIn.until(() -> PushApi.writes("erin") == writes
                && (!retry || shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0));
        assertEquals(writes, PushApi.writes("erin"));
    }

    private static void after(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void failedBadgeUploadIsRetriedAfter2_8And30SecondsThenGivenUpUntilRegisteredAgain() throws Exception {
        StandIn.login("erin");
        PushApi.unavailable("erin", 4);
        PushModel.getInstance().registerBadge(5);
        answered(1, true);
        after(2);
        answered(2, true);
        after(8);
        answered(3, true);
        after(30);
        answered(4, false);
        after(120);
        Thread.sleep(300);
        assertEquals(4, PushApi.writes("erin"));
        assertNull(PushApi.badge("erin"));

        PushModel.getInstance().registerBadge(5);
        StandIn.until(() -> PushApi.badge("erin") != null);
        assertEquals(Integer.valueOf(5), PushApi.badge("erin"));
    }
}
