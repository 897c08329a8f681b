/*
 * Loads an image into memory as a bitmap through Glide and writes bitmaps out as PNG files.
 * Loading answers through the listener when Glide finishes. Saving runs on the calling thread and
 * gives the listener a uri string. Any exception during saving is logged and shown as a toast, and
 * the listener is not called.
 */
package com.chat.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.OutputStream;

public class ImageUtils {
    private ImageUtils() {
    }

    private static class ImageUtilsBinder {
        private static final ImageUtils utils = new ImageUtils();
    }

    public static ImageUtils getInstance() {
        return ImageUtilsBinder.utils;
    }

    public interface IDownloadImgListener {
        void onResult(Bitmap bitmap);
    }

    public interface ISaveBitmapListener {
        void onResult(String uri);
    }

    /** Loads the image as a bitmap; a failed load answers null. */
    public void downloadImg(Context context, String url, IDownloadImgListener listener) {
        // CustomTarget built without a size asks Glide for the image at its original size. The
        // request is tied to the lifecycle of the context given to Glide.with.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                listener.onResult(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // Callers must expect a null bitmap here.
                listener.onResult(null);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Writes the bitmap as a PNG into the shared Pictures collection, or into the app's own
     * pictures folder when toAlbum is false; the listener gets the saved image's uri.
     */
    public void saveBitmap(Context context, Bitmap bitmap, boolean toAlbum, ISaveBitmapListener listener) {
        // The file name comes from the current time in milliseconds.
        String name = "IMG_" + System.currentTimeMillis() + ".png";
        try {
            Uri uri;
            if (toAlbum) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // The album image is an entry inserted into the shared images collection, placed
                // under Pictures by its relative path.
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // The non-album copy goes into the app's own external pictures folder as a file
                // uri, which the content resolver also opens for writing.
                uri = Uri.fromFile(new java.io.File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name));
            }
            // The stream is closed before the uri is reported, so the file is complete when the
            // listener runs.
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The listener gets a content uri for the album and a file uri otherwise.
            listener.onResult(uri.toString());
        } catch (Exception e) {
            WKLogUtils.e("save bitmap failed: " + e.getMessage());
            WKToastUtils.getInstance().showToast(context.getString(com.chat.base.R.string.save_image_failed));
        }
    }
}
