/*
 * Uploads files with WKUploader and AliyunCloadUploader while logged in and checks the stored
 * object name and that ApiServer.file holds the same bytes. The first test takes the path and type
 * from the query of the URL getUploadUrl returns and passes them to upload. The second moves
 * Robolectric's system clock forward so a 12 MiB upload runs past 90 seconds while still reporting
 * progress.
 */
package com.chat.base.net.ud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.chat.base.StandIn;
import com.chat.base.net.ud.aliyun.AliyunCloadUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WKUploaderTest {
    @Test
    public void uploadWithoutDirectStorageGoesThroughTheServer() throws Exception {
        StandIn.login("u_up");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.txt");
        byte[] content = "moment media".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), content);
        AtomicReference<String> url = new AtomicReference<>(), stored = new AtomicReference<>();
        // The callback sets url asynchronously, so StandIn.until waits before it is parsed.
        WKUploader.getInstance().getUploadUrl("u_up/a.txt", "moment", url::set);
        StandIn.until(() -> url.get() != null);
        Uri uri = Uri.parse(url.get());
        // upload takes the path and type query parameters of that URL; the stored name gains the
        // file/preview/moment prefix.
        WKUploader.getInstance().upload(local.getPath(), uri.getQueryParameter("path"), uri.getQueryParameter("type"), new WKUploader.IUploadBack() {
            @Override public void onSuccess(String objectName) { stored.set(objectName); }
            @Override public void onError() { stored.set("error"); }
        });
        StandIn.until(() -> stored.get() != null);
        assertEquals("file/preview/moment/u_up/a.txt", stored.get());
        assertArrayEquals(content, ApiServer.file(stored.get()));
    }

    @Test
    public void aLargeUploadStillMakingProgressAfterNinetySecondsSucceeds() throws Exception {
        StandIn.login("u_up");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.bin");
        // 12 MiB from a Random seeded with 7 gives identical content on every run.
        byte[] content = new byte[12 * 1024 * 1024];
        new Random(7).nextBytes(content);
        Files.write(local.toPath(), content);
        AtomicInteger progress = new AtomicInteger();
        AtomicReference<String> stored = new AtomicReference<>();
        AliyunCloadUploader.getInstance().upload("/moment/u_up/big.bin", local.getPath(), new AliyunCloadUploader.IUploadBackWithProgress() {
            @Override public void onProgressUpdate(int p) { progress.set(p); }
            @Override public void onSuccess(String path) { stored.set(path); }
            @Override public void onError() { stored.set("error"); }
        });
        // The first parts arrive a minute after the start, the last ones after 90 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // Progress must already show after the first 60 s step, before the upload has finished.
        StandIn.until(() -> progress.get() > 0);
        // The second step brings the clock to 100 s, past 90 s, and the upload must still succeed
        // rather than time out.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        StandIn.until(() -> stored.get() != null);
        assertEquals("file/preview/moment/u_up/big.bin", stored.get());
        assertArrayEquals(content, ApiServer.file(stored.get()));
    }
}
