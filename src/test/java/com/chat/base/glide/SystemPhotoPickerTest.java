/*
 * Drives GlideUtils.chooseIMG against the system photo picker in a Robolectric FragmentActivity:
 * the package manager learns that an app handles MediaStore.ACTION_PICK_IMAGES, media permissions
 * are granted, and picker results are fed back through the shadow activity. It checks that a
 * picked file is copied into the cache directory and reported, that a cancel reaches onCancel, and
 * that recreating the activity while the picker is open launches no second picker.
 */
package com.chat.base.glide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemPhotoPickerTest {
    /**
     * Callback outcomes in arrival order: a result list for onBack, the string "cancel" for
     * onCancel.
     */
    private final List<Object> answers = new ArrayList<>();

    private Intent choose(FragmentActivity activity) {
        GlideUtils.getInstance().chooseIMG(activity, 3, false, ChooseMimeType.img, false, new GlideUtils.ISelectBack() {
            @Override public void onBack(List<ChooseResult> paths) { answers.add(paths); }
            @Override public void onCancel() { answers.add("cancel"); }
        });
        // Idling the main looper runs posted work so the picker launch is recorded; the returned
        // result is dereferenced, so a missing launch fails with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickedFileIsCopiedCancelIsReportedAndARecreationOpensNoSecondPicker() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.photopicker";
        picker.activityInfo.name = "PhotoPickerActivity";
        // Registering a handler for ACTION_PICK_IMAGES makes that intent resolvable, so the
        // request asserted below can use that action.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_PICK_IMAGES), picker);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");

        File picked = new File(activity.getFilesDir(), "IMG_1.png");
        // The exact array is compared with the copy later, proving the bytes and not just the name
        // were carried over.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picked.toPath(), bytes);
        Intent request = choose(activity);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy completes asynchronously, so the loop sleeps and idles the looper up to 250
        // times of 20 ms, about 5 s, until a callback arrives.
        for (int i = 0; i < 250 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ChooseResult> results = (List<ChooseResult>) answers.get(0);
        assertEquals(ChooseResultModel.image, results.get(0).model);
        File copy = new File(results.get(0).path);
        // The copy sits in a system_photo_picker folder under the cache directory, not at the
        // picked path.
        assertTrue(copy.getParentFile().equals(new File(activity.getCacheDir(), "system_photo_picker")));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        shadowOf(activity).receiveResult(choose(activity), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answers.get(1));

        // Recreated while the picker is open, as on a rotation: the restored fragment opens no
        // second picker.
        choose(activity);
        // Only the recreated activity's next started activity matters, so the intent choose
        // returned above is dropped.
        assertNull(shadowOf(controller.recreate().get()).getNextStartedActivityForResult());
    }
}
