/*
 * Helpers for file names and for copying bytes between local files and content URIs, shared
 * through one lazily created instance. Name and extension come from plain string slicing of the
 * path, and the MIME type is looked up from that extension. A picked document either keeps its
 * file path or is copied into the app cache under its display name. Saving a video first inserts a
 * MediaStore entry, then copies the file into the returned URI. Every copy goes through the same
 * buffered stream loop.
 */
package com.chat.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.database.Cursor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class WKFileUtils {
    private WKFileUtils() {
    }

    private static class Holder {
        private static final WKFileUtils INSTANCE = new WKFileUtils();
    }

    public static WKFileUtils getInstance() {
        return Holder.INSTANCE;
    }

    /** The last path segment: "/a/b.jpg" gives "b.jpg". */
    public String getName(String path) {
        if (path == null) return "";
        // With no slash, lastIndexOf gives -1, so +1 starts at 0 and the whole string comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The lower-case extension, or "" when the name has none. */
    public String getFileTypeFromName(String name) {
        String fileName = getName(name);
        // The last dot wins: "a.tar.gz" gives "gz", ".hidden" gives "hidden", and "a." gives "".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public boolean isApkFile(String name) {
        return "apk".equals(getFileTypeFromName(name));
    }

    public String getMIMEType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileTypeFromName(file.getName()));
        // MimeTypeMap returns null for an unknown or empty extension, so the wildcard type stands
        // in.
        return type == null ? "*/*" : type;
    }

    public boolean copyFileToExternalUri(Context context, String path, Uri target) {
        try (InputStream in = new FileInputStream(path); OutputStream out = context.getContentResolver().openOutputStream(target)) {
            // openOutputStream can return null, which counts as failure; an IOException from
            // opening or copying also gives false.
            return out != null && copy(in, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** A picked document as a local path: file URIs as they are, others copied into the cache. */
    public String getChooseFileResultPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // This timestamp name is kept when the provider gives no display name or the query throws.
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // getName strips any directory part of the display name, so the copy lands directly in
            // choose_file.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = getName(cursor.getString(0));
        } catch (Exception ignored) {
        }
        File target = new File(context.getCacheDir(), "choose_file/" + name);
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            // An empty string means the stream could not be opened or the copy failed.
            return in != null && copy(in, out) ? target.getAbsolutePath() : "";
        } catch (IOException e) {
            return "";
        }
    }

    public boolean saveVideoToAlbum(Context context, String path) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, getName(path));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // RELATIVE_PATH exists only from Android Q, so older releases insert without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // False when the insert returns no URI or the copy fails.
        return uri != null && copyFileToExternalUri(context, path, uri);
    }

    private static boolean copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        // True is returned only once end of stream is reached; a read or write failure throws
        // instead, and callers turn it into false.
        return true;
    }
}
