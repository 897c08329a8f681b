package com.chat.uikit.moment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.StandIn;
import com.chat.uikit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.api.ApiServer;
import stubs.api.SocialApi;

/** Publishing a moment's images from the draft: each is uploaded, then the moment is created on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MomentComposeActivityTest {
    /**
     * The Robolectric application, whose cache directory holds the draft's image files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String token;

    /** Opens the screen on a draft of these images (folder/name, its bytes being the path). */
    private MomentComposeActivity open(String... images) throws Exception {
        SocialApi.reset(false);
        // Kept so that publish can read the moments list as the same user.
        token = StandIn.login("u_moment");
        JSONArray media = new JSONArray();
        for (String image : images) {
            File file = new File(app.getCacheDir(), image);
            file.getParentFile().mkdirs();
            // Each file's bytes are its own relative path, so "a/photo.jpg" and "b/photo.jpg"
            // differ in content even though they share a name.
            Files.write(file.toPath(), image.getBytes());
            // An empty "remote" marks the entry as not uploaded yet, so publishing has to upload
            // it.
            media.add(new JSONObject().fluentPut("local", file.getPath()).fluentPut("remote", "").fluentPut("video", false));
        }
        // The key carries the uid logged in above, and commit writes synchronously, so the draft
        // is stored before the activity is created.
        app.getSharedPreferences("moment_compose_drafts", 0).edit()
                .putString("draft_u_moment", new JSONObject().fluentPut("content", "").fluentPut("media", media).toJSONString()).commit();
        return Robolectric.buildActivity(MomentComposeActivity.class).setup().get();
    }

    /** Publishes and returns the media addresses of the moment created. */
    private JSONArray publish(MomentComposeActivity activity, Runnable meanwhile) throws Exception {
        activity.findViewById(R.id.titleRightLayout).performClick();
        // Runs right after the tap, while the screen is still uploading.
        meanwhile.run();
        StandIn.until(activity::isFinishing);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url("https://api.alpha.example/v1/moments")
                .header("uid", "u_moment").header("token", token).build()).execute()) {
            return JSON.parseObject(response.body().string()).getJSONArray("list").getJSONObject(0).getJSONArray("media_urls");
        }
    }

    @Test
    public void imagesOfTheSameNameKeepTheirOwnUpload() throws Exception {
        JSONArray urls = publish(open("a/photo.jpg", "b/photo.jpg"), () -> { });
        assertEquals(2, urls.size());
        // Both order and content are checked: url 0 must serve the first file's bytes, not the
        // second's.
        assertArrayEquals("a/photo.jpg".getBytes(), ApiServer.file(urls.getString(0)));
        assertArrayEquals("b/photo.jpg".getBytes(), ApiServer.file(urls.getString(1)));
    }

    @Test
    public void removeTappedWhileUploadingLosesNoImage() throws Exception {
        MomentComposeActivity activity = open("a/one.jpg", "a/two.jpg");
        ViewGroup tiles = activity.findViewById(R.id.mediaContainer);
        // Child 1 of the first tile is tapped while the uploads run; both images must still reach
        // the created moment.
        JSONArray urls = publish(activity, () -> ((ViewGroup) tiles.getChildAt(0)).getChildAt(1).performClick());
        assertEquals(2, urls.size());
        assertArrayEquals("a/one.jpg".getBytes(), ApiServer.file(urls.getString(0)));
        assertArrayEquals("a/two.jpg".getBytes(), ApiServer.file(urls.getString(1)));
    }
}
