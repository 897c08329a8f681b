/*
 * Asks for the runtime permissions needed to read the chosen kind of media, then runs a callback
 * once access is there. request builds the list with buildPermissions, runs the callback at once
 * if the list is empty, and otherwise asks through XXPermissions. On Android 14 and later, a grant
 * of access to user-selected photos and videos is treated as enough even when the full grants are
 * refused. A per-request flag lets only one of these happen, and only once: the callback, the
 * denial toast or the settings dialog. This holds even if both onGranted and onDenied fire.
 */
package com.chat.base.glide;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.chat.base.R;
import com.chat.base.ui.Theme;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

final class MediaPermissionHelper {
    private MediaPermissionHelper() {
    }

    static void request(Activity activity, ChooseMimeType mimeType, Runnable onGranted) {
        List<String> permissions = buildPermissions(mimeType);
        if (permissions.isEmpty()) {
            onGranted.run();
            return;
        }
        XXPermissions.with(activity)
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    // Shared by both callbacks and set by the first outcome acted on, so later
                    // callbacks do nothing.
                    private boolean handled;

                    @Override
                    public void onGranted(List<String> permissionsList, boolean allGranted) {
                        // A partial grant reports allGranted as false; the selected-media check
                        // lets it through anyway.
                        if (allGranted || hasPartialVisualAccess(activity)) {
                            proceedOnce();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissionList, boolean doNotAskAgain) {
                        // Checked before handled so that a partial grant still goes ahead;
                        // proceedOnce keeps the callback from running twice.
                        if (hasPartialVisualAccess(activity)) {
                            proceedOnce();
                            return;
                        }
                        if (handled) {
                            return;
                        }
                        handled = true;
                        // With doNotAskAgain the system will not prompt again, so only the
                        // settings screen can change the grant.
                        if (doNotAskAgain) {
                            showSettingsGuide(activity);
                        } else {
                            WKToastUtils.getInstance().showToastNormal(activity.getString(R.string.media_permission_denied));
                        }
                    }

                    private void proceedOnce() {
                        if (handled) return;
                        handled = true;
                        onGranted.run();
                    }
                });
    }

    /**
     * Example: on API 34 with img the list is READ_MEDIA_IMAGES plus
     * READ_MEDIA_VISUAL_USER_SELECTED; on API 33 with video it is READ_MEDIA_VIDEO alone; below
     * API 33 every type gets READ_EXTERNAL_STORAGE only.
     */
    private static List<String> buildPermissions(ChooseMimeType mimeType) {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // img and all both need image access; only video skips it.
            if (mimeType != ChooseMimeType.video) {
                permissions.add("android.permission.READ_MEDIA_IMAGES");
            }
            if (mimeType == ChooseMimeType.all || mimeType == ChooseMimeType.video) {
                permissions.add("android.permission.READ_MEDIA_VIDEO");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                permissions.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
            }
        } else {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        return permissions;
    }

    private static boolean hasPartialVisualAccess(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void showSettingsGuide(Activity activity) {
        WKDialogUtils.getInstance().showDialog(
                activity,
                activity.getString(R.string.authorization_request),
                activity.getString(R.string.media_permission_permanently_denied),
                false,
                activity.getString(R.string.cancel),
                activity.getString(R.string.to_set),
                0,
                Theme.colorAccent,
                index -> {
                    // Only index 1 opens settings; with the button order passed above, that is the
                    // to_set label, and cancel does nothing.
                    if (index != 1) return;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: URI points the details screen at this app.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                });
    }
}
