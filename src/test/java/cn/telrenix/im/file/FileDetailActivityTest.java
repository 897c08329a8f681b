package cn.telrenix.im.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.chat.base.StandIn;
import com.chat.base.config.WKConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class FileDetailActivityTest {
    /**
     * Both the uploaded body and the expected contents of every copy; its byte length becomes the
     * fileSize extra.
     */
    private static final byte[] REPORT = "%PDF-1.4 quarterly report".getBytes(StandardCharsets.UTF_8);

    /**
     * WKConstants and FileProvider take their folders once per process; the sandbox outlives the
     * files of an earlier test.
     */
    @Before
    public void foldersOfThisTest() throws Exception {
        WKConstants.fileDir = RuntimeEnvironment.getApplication().getExternalFilesDir("wkFile") + "/";
        // sCache is FileProvider's static map from authority to path rules; once it is cleared,
        // the next URI is built from this test's folders rather than those of an earlier
        // Application.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The file comes from the API stand-in with progress, opens through the FileProvider, and the menu saves it to Downloads. */
    @Test
    public void downloadsAServedFileThenOpensAndSavesIt() throws Exception {
        // The server's path for the upload becomes the url extra, so the activity downloads
        // exactly the bytes just sent.
        String url = upload(StandIn.login("alice"), "/alice/report.pdf");
        FileDetailActivity activity = Robolectric.buildActivity(FileDetailActivity.class, detail(url)).setup().get();
        Button button = activity.findViewById(R.id.operationBtn);
        assertEquals(activity.getString(R.string.btn_download_and_open), button.getText().toString());

        button.performClick();
        // The download completes off the test thread, so the test waits for a started activity
        // rather than asserting straight after the click.
        StandIn.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI's last segment is the file's name inside WKConstants.fileDir, which the
        // assertions below read back.
        assertEquals("cn.telrenix.im.fileProvider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(REPORT, Files.readAllBytes(new File(WKConstants.fileDir, view.getData().getLastPathSegment()).toPath()));
        assertEquals(activity.getString(R.string.btn_open), button.getText().toString());
        // After success the progress bar is hidden with INVISIBLE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // Captures whatever the save writes to the first Downloads row.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The test's first insert: Robolectric numbers the rows it stands in for from 1.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        activity.findViewById(R.id.titleRightLayout).performClick();
        // Runs the posted work so the popup window exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = firstList(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(activity.getString(R.string.save_file), menu.getAdapter().getItem(0).toString());
        // Item 0 is the save entry; the click needs no row view.
        menu.performItemClick(null, 0, 0);
        assertArrayEquals(REPORT, saved.toByteArray());
        // The saved name is the url's hashCode followed by the file name, shown after the save
        // prefix and the Download folder.
        assertEquals(activity.getString(R.string.toast_msg_save) + "Download/" + url.hashCode() + "report.pdf", ShadowToast.getTextOfLatestToast());
    }

    /** A file the server does not have: the code's failure shows and the button downloads again once it is there. */
    @Test
    public void failedDownloadKeepsTheButtonForARetry() throws Exception {
        String token = StandIn.login("alice");
        // Same form as a path that upload returns, but nothing is stored there yet.
        String url = "file/preview/chat/alice/later.pdf";
        FileDetailActivity activity = Robolectric.buildActivity(FileDetailActivity.class, detail(url)).setup().get();
        Button button = activity.findViewById(R.id.operationBtn);

        button.performClick();
        // The attempt is over when the button is enabled again.
        StandIn.until(button::isEnabled);
        assertEquals("HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.btn_download_and_open), button.getText().toString());
        // Unlike the success case, a failure leaves the progress bar visible and the download
        // label in place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // With the file now on the server, the same url and the same activity are used for the
        // retry.
        upload(token, "/alice/later.pdf");
        button.performClick();
        StandIn.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null if there is none;
     * the loop condition skips children of views that are not groups.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = firstList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /**
     * fileName is whatever follows the last '/', e.g. "file/preview/chat/alice/later.pdf" gives
     * "later.pdf" (the whole url when there is no slash); clientMsgNo is "c-" plus the url's
     * hashCode, so each url maps to one message number.
     */
    private static Intent detail(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDetailActivity.class)
                .putExtra("fileName", url.substring(url.lastIndexOf('/') + 1)).putExtra("fileSize", String.valueOf(REPORT.length))
                .putExtra("url", url).putExtra("clientMsgNo", "c-" + url.hashCode());
    }

    /** Uploads REPORT as the app's uploader does; gives the path a file message names. */
    private static String upload(String token, String path) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "f", RequestBody.create(REPORT, MediaType.get("application/pdf"))).build();
        // The uid header is fixed while the token varies with the caller; try-with-resources
        // closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://api.alpha.example/v1/file/upload?type=chat&path=" + path)
                .header("uid", "alice").header("token", token).post(body).build()).execute()) {
            // The reply is JSON; its path field is returned as is, null when missing.
            return JSON.parseObject(response.body().string()).getString("path");
        }
    }
}
