/*
 * Decodes the image file named by the "path" extra, cuts the largest centred square from it,
 * writes that as JPEG at quality 90 into the cache directory and finishes with the new file's
 * path. All the work runs in onCreate on the main thread with no layout. Any failure is only
 * logged and leaves the default cancelled result.
 */
package com.chat.base.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.chat.base.utils.WKLogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Crops the image at extra "path" to its centred square and returns the cropped file's "path"
 * with RESULT_OK; an image that cannot be read returns RESULT_CANCELED.
 */
public class WKCropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap source = null;
        try (FileInputStream in = new FileInputStream(getIntent().getStringExtra("path"))) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            WKLogUtils.e("crop failed: " + e.getMessage());
        }
        if (source != null) {
            // Example: 1200x800 gives side 800 and offsets (200, 0), trimming 200 pixels from each
            // side.
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            // The timestamp in the name gives each crop its own file.
            File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                square.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
            } catch (Exception e) {
                WKLogUtils.e("crop failed: " + e.getMessage());
            }
        }
        // Reached on every path; setResult ran only if the JPEG was written without an exception.
        finish();
    }
}
