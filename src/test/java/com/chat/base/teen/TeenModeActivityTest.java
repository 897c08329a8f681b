/*
 * Covers teen mode from two sides. First, with the store enabled, opening a restricted page is
 * redirected to TeenModeActivity, which shows the block reason and remaining time and lifts the
 * network restriction only for the right PIN. Second, TeenModeStore is built on an injected Clock
 * so that wall time and elapsed uptime can be moved independently. This checks how a reboot is
 * told apart from a tampered clock.
 */
package com.chat.base.teen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.act.WKWebViewActivity;
import com.chat.base.utils.ActManagerUtils;
import com.lorvevan.wukongim.TeenNetworkPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeenModeActivityTest {
    @Test
    public void restrictedAppLandsOnTeenModeAndTheRightPinLetsItGo() {
        Application app = RuntimeEnvironment.getApplication();
        // Enables teen mode in the shared store with PIN 246810, a fresh recovery code and the
        // argument 1; the remaining-time label below is then expected to read 60 minutes.
        TeenModeStore.get().enable("246810", TeenModeStore.newRecoveryCode(), 1);

        WKWebViewActivity page = Robolectric.buildActivity(WKWebViewActivity.class,
                new Intent().putExtra("url", "https://web.beta.example/")).create().get();
        // Creating the web page while restricted must start TeenModeActivity and finish the page
        // itself, so the restricted content never stays on screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TeenModeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());

        // The redirect Intent is reused, so the teen screen gets whatever extras the page put on
        // it.
        TeenModeActivity teen = Robolectric.buildActivity(TeenModeActivity.class, next).setup().get();
        // The current activity comes from the callbacks the app registers at start.
        assertSame(teen, ActManagerUtils.getInstance().getCurrentActivity());
        String reason = TeenModeStore.get().blockedReason();
        // An empty blockedReason falls back to the default teen-mode label, so the expected text
        // is derived the same way.
        assertEquals(reason.isEmpty() ? "青少年模式" : reason, ((TextView) teen.findViewById(R.id.reasonTv)).getText().toString());
        assertEquals("今日剩余可用时长：60 分钟", ((TextView) teen.findViewById(R.id.remainingTv)).getText().toString());

        ((TextView) teen.findViewById(R.id.secretEt)).setText("135790");
        teen.findViewById(R.id.unlockBtn).performClick();
        // The wrong PIN's feedback is posted; idling the main looper lets it run before the latest
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("密码错误，请重试", ShadowToast.getTextOfLatestToast());
        // A wrong PIN must leave the network restriction in place.
        assertTrue(TeenNetworkPolicy.isRestricted());

        ((TextView) teen.findViewById(R.id.secretEt)).setText("246810");
        teen.findViewById(R.id.unlockBtn).performClick();
        // The right PIN both clears the restriction and closes the screen in the same click.
        assertTrue(!TeenNetworkPolicy.isRestricted() && teen.isFinishing());
    }

    /**
     * Worked numbers: enabling stores wall 1,780,000,000,000 ms and uptime 600,000 ms (10
     * minutes). Wall time then moves forward 14,400,000 ms (4 hours), and uptime is set to
     * 10,800,000 ms (3 hours). That pair must be accepted as a reboot, not flagged as an invalid
     * clock.
     */
    @Test
    public void aRebootIsRecognisedWhenTheNewUptimeExceedsTheStoredOne() {
        long[] now = {1_780_000_000_000L, 600_000};
        // Uses its own preferences file, so this store does not share state with the singleton
        // that the other test enables.
        TeenModeStore store = new TeenModeStore(RuntimeEnvironment.getApplication().getSharedPreferences("teen_reboot", 0),
                new TeenModeStore.Clock() {
                    public long wall() { return now[0]; }
                    public long elapsed() { return now[1]; }
                });
        store.enable("246810", TeenModeStore.newRecoveryCode(), 1);
        try {
            // Rebooted an hour later, then used with three hours of uptime.
            now[0] += 4 * 3_600_000L;
            now[1] = 3 * 3_600_000L;
            // Uptime grew and wall time moved forward by more than the uptime, which fits a reboot
            // an hour into the gap.
            assertFalse(store.clockInvalid());
        } finally {
            // disable runs in finally so that the enabled state does not outlive the test, even
            // when the assertion fails.
            store.disable();
        }
    }
}
