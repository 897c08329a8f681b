/*
 * Shares text, remote files and images through the system chooser. Files are downloaded with
 * OkHttp into the app's external Documents folder and named after the last URL segment; a file
 * already there under that name is shared without downloading again. Images are loaded as bitmaps
 * by Glide, written as JPEG to cacheDir/images and then shared. Both paths hand over a
 * FileProvider content URI, so the provider declared under the authority used must cover these
 * folders, or getUriForFile throws.
 */
package com.chat.base.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chat.base.R;
import com.chat.base.WKBaseApplication;
import com.chat.base.net.MediaNodeBoundary;
import com.luck.picture.lib.thread.PictureThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ShareUtils {
    // 定义一个接口用于回调下载结果
    interface DownloadCallback {
        /**
         * The callbacks run on OkHttp's background thread, not the UI thread.
         */
        void onDownloadSuccess(File file);

        void onDownloadFailed(IOException e);
    }

    // 下载文件
    private static void downloadFile(String fileUrl, File destinationFile, DownloadCallback callback) {
        // A new client is built for each download, from a builder first passed through
        // MediaNodeBoundary.apply.
        OkHttpClient client = MediaNodeBoundary.apply(new OkHttpClient.Builder()).build();
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        // enqueue returns at once; the result arrives later through one of the two callbacks.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onDownloadFailed(e); // 调用回调方法处理下载失败
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // try-with-resources closes the body stream and the file on both success and
                    // failure.
                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        callback.onDownloadSuccess(destinationFile); // 调用回调方法处理下载成功
                    } catch (IOException e) {
                        // A partial file would be shared as it is by the next call, so it is
                        // removed.
                        destinationFile.delete();
                        callback.onDownloadFailed(e);
                    }
                } else {
                    // A non-2xx response is closed without reading its body and is reported as a
                    // failure.
                    response.close();
                    callback.onDownloadFailed(new IOException("Failed to download file")); // 下载失败
                }
            }
        });
    }

    // 通用的下载分享方法
    public static void downloadAndShareFile(final Context context, String fileUrl) {
        // The name is the last path segment, query included: ".../x/a.pdf?v=1" gives "a.pdf?v=1",
        // and a trailing slash is dropped, so ".../dir/" gives "dir".
        String[] parts = fileUrl.split("/");
        String fileName = parts[parts.length - 1];
        // 文件保存到应用外部存储的Documents目录
        File localFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
        // Only the name is compared, so two URLs ending in the same segment share one local file.
        if (localFile.exists()) {
            shareFile(context, localFile);
        } else {
            ShareUtils.downloadFile(fileUrl, localFile, new DownloadCallback() {
                @Override
                public void onDownloadSuccess(File file) {
                    // Sharing and toasts need the UI thread, so both callbacks post there.
                    PictureThreadUtils.runOnUiThread(() -> shareFile(context, file));
                }

                @Override
                public void onDownloadFailed(IOException e) {
                    PictureThreadUtils.runOnUiThread(() -> Toast.makeText(context, context.getString(R.string.toast_file_download_failed, e.getMessage()), Toast.LENGTH_LONG).show());
                }
            });
        }
    }

    // 分享文件
    private static void shareFile(Context context, File file) {
        if (!file.exists()) {
            return;
        }
        // The authority here comes from WKBaseApplication's packageName, while shareImage uses
        // context.getPackageName(); each must name the declared provider.
        Log.d("AUTHORITY", "Authority: " + WKBaseApplication.getInstance().packageName + ".fileProvider");
        // 获取 FileProvider 生成的 Uri
        Uri fileUri = FileProvider.getUriForFile(
                context,
                WKBaseApplication.getInstance().packageName + ".fileProvider",
                file
        );

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type is not taken from the file, so a generic application type is sent.
        shareIntent.setType("application/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The read grant lets the chosen app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.chooser_share_file));
        // NEW_TASK lets this start from a non-Activity context.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    // 分享文本消息
    public static void shareText(Context context, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.chooser_share_to));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    public static void downloadAndShareImage(final Context context, String imageUrl) {
        // This overload never cancels, because its liveness check always returns true.
        downloadAndShareImage(context, imageUrl, () -> true);
    }

    public static void downloadAndShareImage(
            final Context context, final Object imageSource, final BooleanSupplier isAlive) {
        // Glide loads the original object; its string form is used only to name the cached file.
        final String imageUrl = String.valueOf(imageSource);
        // Liveness is checked before the load and again once the bitmap is ready, so a closed
        // screen never opens the chooser.
        if (!isAlive.getAsBoolean()) {
            return;
        }
        Glide.with(context)
                .asBitmap()
                .load(imageSource)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // 注意：这里的回调被调用并且bitmap已经有值
                        if (!isAlive.getAsBoolean()) {
                            return;
                        }

                        // 保存到缓存目录，并获取文件
                        String[] parts = imageUrl.split("/");
                        // Images with the same last segment overwrite one another in the cache
                        // folder.
                        String fileName = parts[parts.length - 1];
                        File file = saveBitmapToCache(context, resource, fileName);

                        // 分享图片
                        shareImage(context, file);
                    }

                    // The bitmap is not kept, so clearing needs no work; load failures are not
                    // overridden, so a failed load shares nothing.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    // 保存Bitmap到缓存目录
    private static File saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        File imagesFolder = new File(context.getCacheDir(), "images");
        // 检查并创建目录
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }

        File imageFile = new File(imagesFolder, fileName);

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // JPEG has no alpha channel, so transparent areas are not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            // A failed write is only logged and the file is still returned; shareImage then checks
            // whether it exists.
            e.printStackTrace();
        }

        return imageFile;
    }

    // 分享图片文件
    private static void shareImage(Context context, File file) {
        if (!file.exists()) {
            Log.e("ShareImage", "Image file does not exist");
            return;
        }

        Log.d("AUTHORITY", "Authority: " + context.getPackageName() + ".fileProvider");

        // 获取 FileProvider 生成的 Uri
        Uri imageUri = FileProvider.getUriForFile(
                context,
                  context.getPackageName() + ".fileProvider",
                file
        );

        // 创建分享图片的Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Unlike file sharing, the image type is declared so the chooser lists image targets.
        shareIntent.setType("image/*"); // 注意MIME类型设置为image/*
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 允许目标应用读取URI
        // 使用Chooser来自动选择可以处理 ACTION_SEND Intent 的应用
        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.chooser_share_to));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }
}
