/*
 * Robolectric tests of how chat links reach the app's web page activity. ChatUrlSpans.open turns a
 * tapped URL into an intent for WKWebViewActivity, which loads the intent's url extra into its
 * WebView. The WebView's client then decides, for each navigation, whether the page keeps it or
 * hands it to another app, and the host bar follows the page's origin. The second test builds the
 * report page URL and checks that the channel extras end up in its query.
 */
package com.chat.base.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chat.base.R;
import com.chat.base.utils.ChatUrlSpans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WKWebViewActivityTest {
    private static WebResourceRequest request(String url) {
        // Builds a main-frame GET with a gesture and no headers, so the URL is the only thing that
        // changes between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void inviteReviewLinkOpensThePageOnTheRebuiltUrlAndPaymentSchemesLeaveIt() {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // open returns true once it has handled the link. The expected URL below moves the page to
        // another host under /web/ and puts invite_no=A1 before auth_code=B2.
        assertTrue(ChatUrlSpans.open(chat, "https://gateway.gamma-host.example/en_invite_detail.html?auth_code=B2&invite_no=A1"));
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(WKWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String rebuilt = "https://portal.alpha-host.example/web/en_invite_detail.html?invite_no=A1&auth_code=B2";
        assertEquals(rebuilt, intent.getStringExtra("url"));

        WKWebViewActivity page = Robolectric.buildActivity(WKWebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(rebuilt, shadowOf(webView).getLastLoadedUrl());
        // A page off the app's web origin names its host in the bar.
        assertEquals(View.VISIBLE, page.findViewById(R.id.businessHostBar).getVisibility());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView loads the https page itself, and moving onto the
        // web.beta.example page hides the host bar.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://web.beta.example/web/pay.html")));
        assertEquals(View.GONE, page.findViewById(R.id.businessHostBar).getVisibility());
        // A non-http scheme is taken out of the WebView and sent as ACTION_VIEW with its URI
        // unchanged, query included.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startapp?appId=9")));
        Intent pay = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("alipays://platformapi/startapp?appId=9", pay.getDataString());
    }

    @Test
    public void reportPageCarriesTheReportedChannel() {
        // The byte channelType 1 and channelID u1 are expected in the loaded URL as
        // channel_id=u1&channel_type=1.
        Intent intent = new Intent().putExtra("channelType", (byte) 1).putExtra("channelID", "u1")
                .putExtra("url", WKWebViewActivity.reportPageUrl(false));
        WKWebViewActivity page = Robolectric.buildActivity(WKWebViewActivity.class, intent).setup().get();
        assertEquals("https://web.beta.example/web/report.html?channel_id=u1&channel_type=1",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
