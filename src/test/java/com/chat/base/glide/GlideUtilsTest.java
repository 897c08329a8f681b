/*
 * Loads images through GlideUtils into views on a Robolectric activity and counts, from the
 * request map kept under the stubs.api.state system property, how many CDN tickets each load
 * minted. A group avatar must use one ticket, a group URL with a size query must load with none,
 * and nothing may load while TeenNetworkPolicy is restricted. A second test holds an
 * OkHttpStreamFetcher response back until the policy turns restrictive and expects the fetcher to
 * report failure.
 */
package com.chat.base.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.chat.base.StandIn;
import com.chat.base.config.WKApiConfig;
import com.lorvevan.wukongim.TeenNetworkPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class GlideUtilsTest {
    /**
     * Set by the test before view() is first called, since view() adds children to it.
     */
    private LinearLayout root;

    private ImageView view() {
        // A fixed 64 by 64 size gives Glide's view target a size to load for.
        ImageView v = new ImageView(root.getContext());
        root.addView(v, new LinearLayout.LayoutParams(64, 64));
        return v;
    }

    // Media the API stand-in minted CDN tickets for.
    private static long tickets(String media) {
        // Entries match by value prefix, so a recorded value that continues past the path, for
        // example with a query, still counts.
        return ((Map<?, ?>) System.getProperties().get("stubs.api.state")).entrySet().stream()
                .filter(e -> e.getKey().toString().startsWith("media:") && e.getValue().toString().startsWith(media)).count();
    }

    @Test
    public void imagesComeFromTheApiThroughTheFetcherByTicketOrPlainUrlAndNotInTeenMode() throws Exception {
        StandIn.login("u_img");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        activity.setContentView(root);

        ImageView avatar = view();
        GlideUtils.getInstance().showAvatarImg(activity, "g_img", (byte) 2, "k1", avatar);
        // Loads finish asynchronously, so StandIn.until waits for the drawable before the ticket
        // count is checked.
        StandIn.until(() -> avatar.getDrawable() != null);
        assertNotNull(avatar.getDrawable());
        assertEquals(1, tickets("/v1/groups/g_img/avatar"));

        // A query the CDN does not take keeps the plain API address: no ticket.
        ImageView plain = view();
        GlideUtils.getInstance().showImg(activity, WKApiConfig.getGroupUrl("g_plain") + "?width=500&height=500", plain);
        StandIn.until(() -> plain.getDrawable() != null);
        assertNotNull(plain.getDrawable());
        assertEquals(0, tickets("/v1/groups/g_plain/avatar"));

        TeenNetworkPolicy.setRestricted(true);
        try {
            ImageView blocked = view();
            GlideUtils.getInstance().showImg(activity, WKApiConfig.getGroupUrl("g_teen") + "?width=8", blocked);
            // A blocked load gives no signal to wait on, so the test lets 1.5 s of wall-clock time
            // pass and then checks the view is still empty.
            long end = System.currentTimeMillis() + 1500;
            StandIn.until(() -> System.currentTimeMillis() > end);
            assertNull(blocked.getDrawable());
        } finally {
            // The policy is static, so finally resets it to keep later tests unrestricted.
            TeenNetworkPolicy.setRestricted(false);
        }
    }

    @Test
    public void aResponseArrivingAfterMediaWasDisallowedFailsTheLoad() throws Exception {
        StandIn.login("u_img");
        CompletableFuture<Void> answer = new CompletableFuture<>();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // The interceptor blocks until answer completes, holding the response back until after
            // the policy below is switched on.
            answer.join();
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(new byte[]{1}, null)).build();
        }).build();
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        new OkHttpStreamFetcher(client, new GlideUrl("https://files.example/a.png"), client).loadData(Priority.NORMAL,
                new DataFetcher.DataCallback<InputStream>() {
                    @Override public void onDataReady(InputStream data) { outcome.complete(data); }
                    @Override public void onLoadFailed(Exception e) { outcome.complete(e); }
                });
        TeenNetworkPolicy.setRestricted(true);
        try {
            // Released only now, so the fetcher must check the policy after the response arrives;
            // outcome.get fails the test after 5 s if neither callback fires.
            answer.complete(null);
            assertTrue(outcome.get(5, TimeUnit.SECONDS) instanceof Exception);
        } finally {
            TeenNetworkPolicy.setRestricted(false);
        }
    }
}
