/*
 * Shows a web page in a WebView under the base title bar, with the page's title as the screen
 * title and a progress bar while loading. initView reads and extends the URL, sets up the
 * WebView's clients, then loads it. Every later navigation passes through leavesPage, which hands
 * payment schemes to another app, blocks other non-web schemes, and updates the host bar for the
 * rest. showHost hides that bar only for URLs the current service node allows.
 */
package com.chat.base.act;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.ServiceNode;
import com.chat.base.databinding.ActWebvieiwLayoutBinding;
import com.chat.base.jsbrigde.ExternalSchemePolicy;
import com.chat.base.utils.WKToastUtils;

/**
 * In-app page. Extras: url, and for the report page the reported channel (channelID,
 * channelType), which goes to the page in its query. Pages off the app's web origin show their
 * host in a bar with a close button; payment schemes go to the payment app instead.
 */
public class WKWebViewActivity extends WKBaseActivity<ActWebvieiwLayoutBinding> {
    private TextView titleTv;

    /**
     * The origin is joined with no separator, so it must end with "/" for the result to end in
     * web/report.html or web/en_report.html.
     */
    public static String reportPageUrl(boolean english) {
        return ServiceNode.current().webOrigin + "web/" + (english ? "en_" : "") + "report.html";
    }

    @Override
    protected ActWebvieiwLayoutBinding getViewBinding() {
        return ActWebvieiwLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        // The base class calls this in onCreate before initView, so titleTv is set by the time
        // onReceivedTitle runs.
        this.titleTv = titleTv;
    }

    @Override
    protected void initView() {
        String url = getIntent().getStringExtra("url");
        // With no URL there is nothing to show, so the screen closes before any WebView setup.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        String channelID = getIntent().getStringExtra("channelID");
        if (!TextUtils.isEmpty(channelID)) {
            // The channel extras become the channel_id and channel_type query parameters; a
            // missing channelType is sent as 0.
            url = Uri.parse(url).buildUpon().appendQueryParameter("channel_id", channelID)
                    .appendQueryParameter("channel_type", String.valueOf(getIntent().getByteExtra("channelType", (byte) 0)))
                    .build().toString();
        }
        wkVBinding.webView.getSettings().setJavaScriptEnabled(true);
        wkVBinding.webView.getSettings().setDomStorageEnabled(true);
        wkVBinding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading that URL itself.
                return leavesPage(request.getUrl().toString());
            }
        });
        wkVBinding.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                wkVBinding.progress.setProgress(newProgress);
                // Hidden once progress reaches 100, and shown again when a new load reports less.
                wkVBinding.progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleTv.setText(title);
            }
        });
        // loadUrl does not go through shouldOverrideUrlLoading, so the host bar for the first URL
        // is set here.
        showHost(url);
        wkVBinding.webView.loadUrl(url);
    }

    @Override
    protected void initListener() {
        wkVBinding.businessHostClose.setOnClickListener(v -> finish());
    }

    /** True when the WebView must not load the URL itself. */
    private boolean leavesPage(String url) {
        if (ExternalSchemePolicy.isPaymentScheme(url)) {
            try {
                // If no app handles the scheme, a toast is shown; in both cases the WebView does
                // not load the URL.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                WKToastUtils.getInstance().showToast(getString(R.string.chat_url_open_failed));
            }
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        // Any other scheme, including none at all, is dropped without loading or notice.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return true;
        showHost(url);
        return false;
    }

    private void showHost(String url) {
        boolean own = ServiceNode.current().allowsWeb(url);
        wkVBinding.businessHostBar.setVisibility(own ? View.GONE : View.VISIBLE);
        wkVBinding.businessHostTitle.setText(Uri.parse(url).getHost());
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView; it must not be used after this call.
        wkVBinding.webView.destroy();
        super.onDestroy();
    }
}
