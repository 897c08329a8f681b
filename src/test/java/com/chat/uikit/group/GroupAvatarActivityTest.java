/*
 * Robolectric test of the whole group avatar change: a tap on the avatar opens a dialog, its
 * update entry starts the image picker, the picked PNG goes to the crop screen, and saving uploads
 * the crop. Native graphics mode gives bitmaps real pixels and sizes, so the written PNG, the crop
 * and the decoded avatar can be measured. Each handoff is done by hand: the test takes the
 * started-for-result intent, builds the next screen or supplies its answer, and returns the result
 * with receiveResult.
 */
package com.chat.uikit.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chat.base.StandIn;
import com.chat.base.act.WKCropImageActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.uikit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Changing a group's avatar: pick, crop in WKCropImageActivity, upload to the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupAvatarActivityTest {
    @Test
    public void pickedImageIsCroppedUploadedAndServed() throws Exception {
        StandIn.login("u_group_avatar");
        Application app = RuntimeEnvironment.getApplication();
        // Both media permissions are granted up front, so no permission request stands between the
        // dialog and the picker.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        // A resolver registered for ACTION_PICK_IMAGES lets the screen find a photo picker; the
        // test then asserts that this action is the one started.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.photopicker";
        picker.activityInfo.name = "PhotoPickerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_PICK_IMAGES), picker);
        File picked = new File(app.getCacheDir(), "landscape.png");
        // 300 by 200 is not square, so a 200 by 200 avatar at the end shows the crop ran.
        Bitmap landscape = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            landscape.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Activity activity = Robolectric.buildActivity(GroupAvatarActivity.class,
                new Intent(app, GroupAvatarActivity.class).putExtra("groupNo", "g_avatar")).setup().get();
        ShadowActivity screen = shadowOf(activity);
        activity.findViewById(R.id.avatarIv).performClick();
        textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.update_avatar)).performClick();
        StandIn.until(() -> screen.peekNextStartedActivityForResult() != null);
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        // The picker's answer is a file Uri to the PNG in the cache directory.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        StandIn.until(() -> screen.peekNextStartedActivityForResult() != null);
        Intent crop = screen.getNextStartedActivityForResult().intent;
        // The crop screen is built from the intent the avatar screen started and must finish with
        // RESULT_OK on its own during setup.
        Activity cropper = Robolectric.buildActivity(WKCropImageActivity.class, crop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        // The crop result goes back to the avatar screen under the same request intent.
        screen.receiveResult(crop, Activity.RESULT_OK, cropped);

        View save = activity.findViewById(R.id.saveBtn);
        assertTrue(save.isEnabled());
        save.performClick();
        // Saving finishes the screen once the upload is done, and its result must be RESULT_OK.
        StandIn.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, screen.getResultCode());

        // The crop result carries its file path in the path extra; those bytes must equal, byte
        // for byte, what the group avatar URL serves.
        byte[] upload = Files.readAllBytes(new File(cropped.getStringExtra("path")).toPath());
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(WKApiConfig.getGroupUrl("g_avatar")).build()).execute()) {
            byte[] served = response.body().bytes();
            assertArrayEquals(upload, served);
            Bitmap avatar = BitmapFactory.decodeByteArray(served, 0, served.length);
            assertEquals(200, avatar.getWidth());
            assertEquals(200, avatar.getHeight());
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the label, or null when
     * none matches; contentEquals compares against any CharSequence, such as spanned text.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
