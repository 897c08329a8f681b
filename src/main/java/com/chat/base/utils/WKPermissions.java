/*
 * Checks runtime permissions and asks for missing ones only after the user accepts an explanatory
 * dialog. Already granted permissions answer onResult(true) at once with no dialog. Otherwise
 * clickResult reports the dialog choice, and either a cancel gives onResult(false) or
 * XXPermissions performs the request and its callback reports the outcome. One shared instance
 * comes from a holder class.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.chat.base.R;
import com.chat.base.ui.Theme;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions with a reason first: granted ones answer at once, otherwise a dialog tells
 * why and the request follows only if the user goes on.
 */
public class WKPermissions {
    private WKPermissions() {
    }

    private static class PermissionsBinder {
        private static final WKPermissions permissions = new WKPermissions();
    }

    public static WKPermissions getInstance() {
        return PermissionsBinder.permissions;
    }

    public interface IPermissionResult {
        void onResult(boolean result);

        void clickResult(boolean isCancel);
    }

    public void checkPermissions(IPermissionResult iPermissionResult, Activity activity, String desc, String... permissions) {
        checkPermissionsV2(iPermissionResult, activity, activity.getString(R.string.authorization_request), desc, permissions);
    }

    public void checkPermissionsV2(IPermissionResult iPermissionResult, Activity activity, String title, String desc, String... permissions) {
        // &= keeps every check combining, so one missing permission makes the whole set ungranted;
        // an empty list counts as granted.
        boolean granted = true;
        for (String p : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            iPermissionResult.onResult(true);
            return;
        }
        WKDialogUtils.getInstance().showDialog(activity, title, desc, false,
                activity.getString(R.string.cancel), activity.getString(R.string.sure), 0, Theme.colorAccent, index -> {
                    // Buttons are cancel then sure, so index 1 is the confirm; clickResult gets
                    // true for any other choice.
                    iPermissionResult.clickResult(index != 1);
                    if (index != 1) {
                        iPermissionResult.onResult(false);
                        return;
                    }
                    XXPermissions.with(activity).permission(Arrays.asList(permissions)).request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> list, boolean allGranted) {
                            // onResult(true) is reported only when every requested permission was
                            // granted.
                            if (allGranted) iPermissionResult.onResult(true);
                        }

                        @Override
                        public void onDenied(List<String> list, boolean doNotAskAgain) {
                            // Any denial reports false, whether or not the user chose not to be
                            // asked again.
                            iPermissionResult.onResult(false);
                        }
                    });
                });
    }
}
