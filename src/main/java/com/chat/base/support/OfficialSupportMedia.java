/*
 * A Session gates every step. privateFile and call check the URL against the session's origin
 * through OfficialSupportPolicy.mediaURL and check session.current(); body checks again on the
 * response, and download checks once more before renaming. Requests use a client derived from the
 * shared one that keeps only the route interceptor among the app's interceptors. They carry the
 * session's own uid and token, and files are named by SHA-256 hashes of account uid and URL.
 */
package com.chat.base.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chat.base.net.CommonRequestParamInterceptor;
import com.chat.base.net.LogInterceptor;
import com.chat.base.net.NetworkRouteInterceptor;
import com.chat.base.net.OkHttpUtils;
import com.chat.base.net.ud.WKProgressManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Protected customer-service media: fetched only with the support session's own uid and token,
 * only from the session's API origin, and kept in a private folder per account.
 */
public final class OfficialSupportMedia {
    /**
     * Delivers download callbacks to the listener directly, without WKProgressManager's tag
     * registry.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile OkHttpClient client;

    private OfficialSupportMedia() {
    }

    /** The session's headers replace the common ones; no cache, no redirects. */
    private static OkHttpClient client() {
        // Double-checked locking; the volatile field lets other threads see a fully built client.
        if (client == null) synchronized (OfficialSupportMedia.class) {
            if (client == null) {
                // newBuilder shares the shared client's pool and dispatcher. No cache and no
                // redirects keep each request on the URL that mediaURL returned.
                OkHttpClient.Builder b = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                        .cache(null).followRedirects(false).followSslRedirects(false).readTimeout(60, TimeUnit.SECONDS);
                // NetworkRouteInterceptor stays, so these requests still pass through routing and
                // can see the RequestScope tag set in call.
                b.interceptors().removeIf(i -> i instanceof CommonRequestParamInterceptor || i instanceof LogInterceptor);
                client = b.build();
            }
        }
        return client;
    }

    /**
     * The private file for url under this session's account, or null when the URL is not
     * support media of the session's origin, the session is over or the folder cannot be made.
     */
    public static File privateFile(Context context, String url, String suffix, OfficialSupport.Session session) {
        if (session == null || !session.current() || OfficialSupportPolicy.mediaURL(url, session.origin) == null) return null;
        // The no-backup folder is left out of automatic backup, and the folder name is the uid's
        // hash, so each account has its own folder without the uid in the path.
        File dir = new File(context.getNoBackupFilesDir(), "official_support/" + sha256(session.uid));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // Only 1 to 10 letters or digits are used as an extension: "jpg" yields "<hash>.jpg",
        // while "../x" or null gives no extension.
        boolean plainSuffix = suffix != null && suffix.matches("[A-Za-z0-9]{1,10}");
        return new File(dir, sha256(url) + (plainSuffix ? "." + suffix : ""));
    }

    public static Call call(String url, OfficialSupport.Session session) throws IOException {
        String target = OfficialSupportPolicy.mediaURL(url, session.origin);
        // Checked before the request is built, so an ended session or a foreign URL creates no
        // Call.
        if (target == null || !session.current()) throw new IOException("客服媒体不可用");
        Request request = new Request.Builder().url(target)
                .header("uid", session.uid).header("token", session.token)
                .cacheControl(new CacheControl.Builder().noStore().build())
                .tag(NetworkRouteInterceptor.RequestScope.class, session::current)
                .build();
        return client().newCall(request);
    }

    public static InputStream body(Response response, OfficialSupport.Session session) throws IOException {
        // Checked again once the response arrives, since the session may have ended while the
        // request was in flight.
        if (!response.isSuccessful() || response.body() == null || !session.current())
            throw new IOException("客服媒体不可用");
        return response.body().byteStream();
    }

    /**
     * Downloads to target through a ".part" file; the listener hears on the main thread, with
     * url as tag. A session that ends meanwhile fails the download and leaves no file.
     */
    public static Call download(String url, File target, OfficialSupport.Session session, WKProgressManager.IProgress progress) throws IOException {
        Call call = call(url, session);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> progress.onFail(url, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                File part = new File(target.getPath() + ".part");
                // The resources close in reverse order before the rename below; a failure opening
                // the part file also lands in the catch.
                try (Response r = response; InputStream in = body(r, session); FileOutputStream out = new FileOutputStream(part)) {
                    long total = r.body().contentLength(), done = 0;
                    int last = -1;
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        // With an unknown length (-1) every report is 0; 3000 of 12000 bytes gives
                        // 25, and only changed values are posted.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != last) MAIN.post(() -> progress.onProgress(url, percent));
                        last = percent;
                    }
                } catch (IOException e) {
                    part.delete();
                    MAIN.post(() -> progress.onFail(url, e.getMessage()));
                    return;
                }
                // If the session ended during the transfer or the rename fails, the part file is
                // deleted and onFail gets a null message.
                if (!session.current() || !part.renameTo(target)) {
                    part.delete();
                    MAIN.post(() -> progress.onFail(url, null));
                    return;
                }
                MAIN.post(() -> progress.onSuccess(url, target.getAbsolutePath()));
            }
        });
        return call;
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so every name is 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
