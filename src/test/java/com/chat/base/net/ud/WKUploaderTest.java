package com.chat.base.net.ud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.chat.base.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        WKUploader.getInstance().getUploadUrl("u_up/a.txt", "moment", url::set);
        StandIn.until(() -> url.get() != null);
        Uri uri = Uri.parse(url.get());
        WKUploader.getInstance().ggUpload(local.getPath(), uri.getQueryParameter("path"), uri.getQueryParameter("type"), new WKUploader.IUploadBack() {
            @Override public void onSuccess(String objectName) { stored.set(objectName); }
            @Override public void onError() { stored.set("error"); }
        });
        StandIn.until(() -> stored.get() != null);
        assertEquals("file/preview/moment/u_up/a.txt", stored.get());
        assertArrayEquals(content, ApiServer.file(stored.get()));
    }
}
