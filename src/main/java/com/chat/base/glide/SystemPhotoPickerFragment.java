/*
 * Opens the system photo picker from a fragment with no view, copies each chosen item into the app
 * cache and reports the resulting file paths or a cancellation to a callback. launch() sets the
 * fields and adds the fragment, and onCreate then starts the picker. onActivityResult gathers the
 * returned URIs and hands them to a worker thread. That thread posts its outcome back to the UI
 * thread. Finishing either way removes the fragment and clears the callback after reading it, so a
 * later finish call finds no callback to invoke.
 */
package com.chat.base.glide;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.chat.base.R;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SystemPhotoPickerFragment extends Fragment {

    /**
     * Receives either the imported media or a cancellation, invoked from the main thread in every
     * path shown.
     */
    interface Callback {
        void onResult(List<ChooseResult> results);

        void onCancel();
    }

    /**
     * Request code used to pick this picker's reply out of onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGES = 9107;

    private int maxSelectNum;
    private ChooseMimeType mimeType;
    private Callback callback;
    /**
     * Keeps the picker from being started a second time for the same fragment.
     */
    private boolean launched;

    /**
     * Returns false when no installed activity handles the picker intent.
     */
    static boolean isAvailable(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    static void launch(FragmentActivity activity, int maxSelectNum, ChooseMimeType mimeType, Callback callback) {
        SystemPhotoPickerFragment fragment = new SystemPhotoPickerFragment();
        // Clamps the limit to at least one, so 0 or a negative request becomes single selection.
        fragment.maxSelectNum = Math.max(1, maxSelectNum);
        fragment.mimeType = mimeType;
        fragment.callback = callback;
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "system_photo_picker_" + System.nanoTime())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored after its activity was recreated has already started the picker;
        // its limit comes back from the saved state.
        if (savedInstanceState != null) {
            launched = true;
            maxSelectNum = savedInstanceState.getInt("max_select_num", 1);
        }
        if (launched) {
            return;
        }
        launched = true;
        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        // For the all type no MIME type is set, so the picker offers both images and videos.
        if (mimeType != ChooseMimeType.all) {
            intent.setType(mimeType == ChooseMimeType.video ? "video/*" : "image/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Without this extra the picker allows one item; the request is capped at the platform
        // maximum, so asking for 50 when the platform allows less sends the platform value.
        if (maxSelectNum > 1) {
            int max = MediaStore.getPickImagesMaxLimit();
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(maxSelectNum, max));
        }
        startActivityForResult(intent, REQUEST_PICK_IMAGES);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("max_select_num", maxSelectNum);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGES) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            finishCancel();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A single pick arrives in getData and a multiple pick in ClipData; contains() skips
        // repeats and the loop stops at maxSelectNum, so with a limit of 3, data A and clip items
        // A, B, C, D the list is A, B, C.
        if (data.getData() != null) {
            uris.add(data.getData());
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < maxSelectNum; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty()) {
            finishCancel();
            return;
        }
        // Stream copying runs off the main thread; results come back through runOnUiThread.
        new Thread(() -> copyToAppCache(uris), "system-photo-picker-copy").start();
    }

    // Copies the picked media into the app cache so later code works with plain file paths.
    private void copyToAppCache(List<Uri> uris) {
        FragmentActivity activity = getActivity();
        // A detached fragment returns here without calling the callback.
        if (activity == null) {
            return;
        }
        List<ChooseResult> items = new ArrayList<>();
        File dir = new File(activity.getCacheDir(), "system_photo_picker");
        if (!dir.exists() && !dir.mkdirs()) {
            activity.runOnUiThread(() -> {
                showImportFailure(activity);
                finishCancel();
            });
            return;
        }
        boolean hasFailure = false;
        for (Uri source : uris) {
            File target = null;
            try {
                String mime = activity.getContentResolver().getType(source);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                // A null MIME type counts as an image and, with no extension found, gets "jpg"; a
                // video type with no known extension gets "mp4".
                boolean video = mime != null && mime.startsWith("video/");
                if (extension == null || extension.isEmpty()) {
                    extension = video ? "mp4" : "jpg";
                }
                // createTempFile gives each copy its own name inside the cache folder.
                target = File.createTempFile("picked_", "." + extension, dir);
                try (InputStream inputStream = activity.getContentResolver().openInputStream(source);
                     FileOutputStream outputStream = new FileOutputStream(target)) {
                    // openInputStream can return null, which is treated as a failed item.
                    if (inputStream == null) {
                        throw new IOException("Media provider returned no stream");
                    }
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                }
                // An empty copy counts as a failure too, so no zero-byte file is reported.
                if (target.length() == 0L) {
                    throw new IOException("Media provider returned empty file");
                }
                ChooseResult result = new ChooseResult();
                result.model = video ? ChooseResultModel.video : ChooseResultModel.image;
                result.path = target.getAbsolutePath();
                items.add(result);
            } catch (Exception ex) {
                hasFailure = true;
                if (target != null) {
                    target.delete();
                }
                WKLogUtils.e("Selected media import failed: " + ex.getClass().getSimpleName());
            }
        }
        // Copied into a final local so the UI-thread lambda can read it.
        boolean showFailure = hasFailure;
        activity.runOnUiThread(() -> {
            if (showFailure) {
                showImportFailure(activity);
            }
            if (items.isEmpty()) {
                finishCancel();
            } else {
                // Read before removeSelf() clears the field.
                Callback cb = callback;
                removeSelf();
                if (cb != null) cb.onResult(items);
            }
        });
    }

    private void showImportFailure(FragmentActivity activity) {
        WKToastUtils.getInstance().showToastNormal(activity.getString(R.string.media_import_failed));
    }

    private void finishCancel() {
        Callback cb = callback;
        removeSelf();
        if (cb != null) cb.onCancel();
    }

    private void removeSelf() {
        if (isAdded()) {
            // Allows state loss because the result can arrive after the activity has saved its
            // state.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        callback = null;
    }
}
