/*
 * Drives WKPermissions.checkPermissions for the camera permission. Each case is checked against
 * the order of the two callbacks. When the permission is missing, a reason dialog is shown first.
 * Its negative button reports a cancel and a denial. Its positive button reports the click, then
 * makes the Android runtime request, and the grant only arrives through
 * onRequestPermissionsResult. Once granted, a second check answers at once.
 */
package com.chat.base.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WKPermissionsTest {
    /**
     * Both callbacks append here in call order, so the assertions check their sequence as well as
     * their values.
     */
    private final List<String> events = new ArrayList<>();
    private final WKPermissions.IPermissionResult result = new WKPermissions.IPermissionResult() {
        @Override public void onResult(boolean granted) { events.add("result:" + granted); }
        @Override public void clickResult(boolean isCancel) { events.add("cancel:" + isCancel); }
    };

    /**
     * The dialog is only found after the main looper is idled. The cast assumes the latest dialog
     * is an AppCompat AlertDialog.
     */
    private androidx.appcompat.app.AlertDialog ask(FragmentActivity activity) {
        WKPermissions.getInstance().checkPermissions(result, activity, "拍照需要相机权限", Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogButtonsCallBackWithTheirIndexAndConfirmAsksAndroid() {
        FragmentActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ask(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel reports clickResult(true) before onResult(false), and no system request follows.
        assertEquals(List.of("cancel:true", "result:false"), events);

        events.clear();
        ask(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming must lead to a real runtime request for the camera permission. The shadow
        // records it so that its request code can be fed back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is also recorded on the application, so the later check without a dialog sees
        // the permission as held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand with the recorded request code. The grant reaches
        // WKPermissions only this way, after clickResult(false) has already been reported.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("cancel:false", "result:true"), events);

        // Granted already: no dialog, the answer comes at once.
        events.clear();
        // With an empty reason and the permission already held, only onResult(true) fires: there
        // is no dialog and no click callback.
        WKPermissions.getInstance().checkPermissions(result, activity, "", Manifest.permission.CAMERA);
        assertEquals(List.of("result:true"), events);
    }
}
