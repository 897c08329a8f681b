package com.chat.uikit.user.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.StandIn;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.security.BiometricLoginManager;
import com.chat.uikit.R;
import com.chat.uikit.user.service.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.UserApi;

import java.util.concurrent.atomic.AtomicReference;

/** The security settings against the API stand-in: settings kept by the server, biometric login. */
@RunWith(RobolectricTestRunner.class)
public class MySecuritySettingActivityTest {
    private MySecuritySettingActivity start(String uid) throws Exception {
        // The sign-in stores the user's info, which enrollment reads its login name from.
        StandIn.login(uid);
        return Robolectric.buildActivity(MySecuritySettingActivity.class).setup().get();
    }

    // A user's tap: the screen acts only on pressed switches.
    private static void tap(CompoundButton view) {
        view.setPressed(true);
        view.performClick();
        // The press is cleared afterwards, so later changes the screen makes to the switch are not
        // taken as taps.
        view.setPressed(false);
    }

    private static UserInfoEntity.Setting serverSetting() throws InterruptedException {
        // The callback hands its value out through this reference, and the polling below reads it.
        AtomicReference<UserInfoEntity.Setting> setting = new AtomicReference<>();
        UserModel.getInstance().getMySetting(setting::set);
        StandIn.until(() -> setting.get() != null);
        return setting.get();
    }

    @Test
    public void switchedSettingsAreStoredOnTheServer() throws Exception {
        MySecuritySettingActivity activity = start("u_security");
        CompoundButton stealth = activity.findViewById(R.id.stealthSwitch);
        CompoundButton lastSeen = activity.findViewById(R.id.hideLastSeenSwitch);
        // The switch is disabled until the settings have loaded, so this wait keeps the taps from
        // landing too early.
        StandIn.until(lastSeen::isEnabled);
        assertFalse(stealth.isChecked());

        tap(stealth);
        // The local user info changes once the save succeeds; the server's copy is then read back
        // separately.
        StandIn.until(() -> WKConfig.getInstance().getUserInfo().setting.stealth == 1);
        assertEquals(1, serverSetting().stealth);

        // hide_last_seen moves only once the server has confirmed it.
        tap(lastSeen);
        // Right after the tap, the switch is still unchecked and disabled while the request is
        // pending.
        assertFalse(lastSeen.isChecked());
        assertFalse(lastSeen.isEnabled());
        StandIn.until(lastSeen::isEnabled);
        // Once the server confirms, the switch becomes enabled and checked again, and both copies
        // show 1.
        assertTrue(lastSeen.isChecked());
        assertEquals(1, serverSetting().hide_last_seen);
        assertEquals(1, WKConfig.getInstance().getUserInfo().setting.hide_last_seen);
    }

    @Test
    public void aRefusedSwitchGoesBackAndIsNotSavedByALaterOne() throws Exception {
        MySecuritySettingActivity activity = start("u_security_refused");
        CompoundButton phone = activity.findViewById(R.id.phoneSwitch);
        CompoundButton id = activity.findViewById(R.id.idSwitch);
        UserApi.refuseSettings("u_security_refused", 1);
        tap(phone);
        // The refusal shows the server's message as a toast.
        StandIn.until(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
        // The refused switch goes back to unchecked.
        assertFalse(phone.isChecked());

        tap(id);
        // This later, accepted change sets search_by_short.
        StandIn.until(() -> WKConfig.getInstance().getUserInfo().setting.search_by_short == 1);
        // search_by_phone stays 0 both locally and on the server, so the refused value was not
        // sent along with the later change.
        assertEquals(0, WKConfig.getInstance().getUserInfo().setting.search_by_phone);
        assertEquals(0, serverSetting().search_by_phone);
    }

    @Test
    public void biometricLoginIsEnrolledAfterThePasswordAndTurnedOff() throws Exception {
        BiometricManager biometric = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(biometric)).setCanAuthenticate(true);
        MySecuritySettingActivity activity = start("u_me");
        CompoundButton face = activity.findViewById(R.id.faceLoginSwitch);
        assertTrue(face.isEnabled());

        // A wrong password is refused by the server and keeps nothing.
        enterPassword(face, "wrong-password");
        StandIn.until(() -> "登录密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Neither a stored credential nor a checked switch is left behind.
        assertFalse(BiometricLoginManager.hasCredential(activity));
        assertFalse(face.isChecked());

        enterPassword(face, "abc12345");
        // After the correct password, the biometric prompt opens, and the test completes it
        // successfully.
        StandIn.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        StandIn.until(() -> BiometricLoginManager.hasCredential(activity));
        // The enrolled credential is bound to the logged-in uid.
        assertEquals("u_me", BiometricLoginManager.getEnabledUid(activity));
        assertTrue(face.isChecked());

        // Tapping the checked switch turns it off; no dialog is involved, so the assertions below
        // hold right away.
        tap(face);
        // Turning it off deletes the credential and clears the enabled uid.
        assertFalse(BiometricLoginManager.hasCredential(activity));
        assertNull(BiometricLoginManager.getEnabledUid(activity));
        assertFalse(face.isChecked());
    }

    /**
     * Turning the switch on opens a password dialog; its text field is filled and its positive
     * button tapped.
     */
    private static void enterPassword(CompoundButton face, String password) {
        tap(face);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search for the first EditText under a view; it returns null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // The instanceof test sits in the loop condition, so a view that is not a group has no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
