package com.chat.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.im.service.IMForegroundService;
import com.lorvevan.wukongim.message.ConnectionHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;
import stubs.api.UserApi;

/**
 * Test setup: the API stand-in, agreement given, uid logged in with its user info stored. The app's Application has set up
 * the base module.
 */
public final class StandIn {
    public static String login(String uid) throws Exception {
        ApiServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("wkSharedPreferences", 0).edit()
                .putBoolean("show_agreement_dialog_v3_20261101", false).commit();
        String token = ApiServer.issueSession(uid);
        WKConfig.getInstance().setSession(uid, token);
        // A sign-in leaves the user's info behind: uid, and the seeded account's name and phone.
        UserInfoEntity user = new UserInfoEntity();
        user.uid = uid;
        String[] account = UserApi.account(uid);
        if (account != null) {
            user.name = account[0];
            user.username = account[1];
            user.zone = account[2];
        }
        WKConfig.getInstance().saveUserInfo(user);
        return token;
    }

    /**
     * Starts the message service as the system does (intent may be null). A connection attempt
     * that an earlier test of this JVM left is ended first: its route's answer was posted to that
     * test's main looper, whose queue Robolectric clears, so it would only time out and back off.
     */
    public static ServiceController<IMForegroundService> startMessageService(Intent intent) {
        ConnectionHolder.connection.reconnectNow();
        return Robolectric.buildService(IMForegroundService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
