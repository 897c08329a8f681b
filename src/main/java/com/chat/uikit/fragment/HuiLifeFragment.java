/*
 * Shows a bundled local page inside a WebView. That page can ask, through custom-scheme links, to
 * open a shop or a banner link in a second WebView layered on top. The banner comes from app
 * config or from showBanner, and it is pushed into the page as a script call once the page has
 * finished loading. Only https URLs with a host and no user info are passed through. The overlay
 * may navigate only within its starting host and port. Only one overlay exists at a time, and back
 * handling either goes back inside the overlay or closes it.
 */
package com.chat.uikit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.WKAPPConfig;

import org.json.JSONObject;

public class HuiLifeFragment extends Fragment {
    /**
     * Base URL of the shop. It is used both to build the launch URL and, through a prefix match,
     * to tell shop overlays apart from banner overlays.
     */
    private static final String SHOP = "https://shop.example/youxuan-preview/";
    private static final String PAGE = "file:///android_asset/huilife/index.html";
    private WebView webView;
    private FrameLayout container;
    /**
     * The one overlay WebView, which is non-null only while it is shown. openWeb refuses to open a
     * second one.
     */
    private WebView overlay;
    private WKAPPConfig.HuiLife banner;
    /**
     * Set during a shop launch request. It blocks duplicate requests from repeated taps until the
     * callback runs.
     */
    private boolean openingShop;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Pushes the banner only after the bundled page itself has finished loading, so
                // the script call in renderBanner runs against that page.
                if (PAGE.equals(url)) {
                    renderBanner();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations in the main WebView are always blocked. Only top-level
                // links reach the scheme checks.
                if (!request.isForMainFrame()) {
                    return true;
                }
                String url = request.getUrl().toString();
                if ("huilife://shop".equals(url)) {
                    openShop();
                }
                if ("huilife://banner".equals(url) && banner != null && isHttps(banner.link_url)) {
                    openWeb(banner.link_url);
                }
                // Every URL except the bundled page is kept out of this WebView. Scheme links are
                // handled above and never load, and the same applies to ordinary links.
                return !PAGE.equals(url);
            }
        });
        // Uses the banner from app config at start. showBanner can replace it later.
        banner = WKConfig.getInstance().getAppConfig().hui_life;
        webView.loadUrl(PAGE);
        this.container = new FrameLayout(requireContext());
        this.container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return this.container;
    }

    /**
     * Stores the new banner, which may be null, and re-renders it. Before the view exists,
     * renderBanner does nothing, and the value is used when the page finishes loading.
     */
    public void showBanner(@Nullable WKAPPConfig.HuiLife value) {
        banner = value;
        renderBanner();
    }

    private void renderBanner() {
        if (webView == null) {
            return;
        }
        // A missing banner, or one whose image or link is not https, is sent as an empty image or
        // a false link. A null banner becomes updateBanner("",false).
        String image = banner != null && isHttps(banner.image_url) ? banner.image_url : "";
        boolean link = banner != null && isHttps(banner.link_url);
        // JSONObject.quote turns the image URL into an escaped JavaScript string literal. The link
        // flag is written as a bare true or false.
        webView.evaluateJavascript("updateBanner(" + JSONObject.quote(image) + "," + link + ")", null);
    }

    private static boolean isHttps(@Nullable String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // Requires the https scheme, a host, and no user-info part. Null, relative, and
        // other-scheme strings all return false.
        return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
    }

    private void openShop() {
        if (openingShop) return;
        openingShop = true;
        // The user ID is captured before the request. The callback acts only if the same user is
        // still signed in and the fragment is resumed.
        String uid = WKConfig.getInstance().getUid();
        WKCommonModel.getInstance().getHuiLifeShopLaunch(launch -> {
            // The guard is cleared before the checks, so a result that was ignored still allows
            // the next tap to request again.
            openingShop = false;
            if (isResumed() && uid != null && uid.equals(WKConfig.getInstance().getUid())) {
                // The launch value must be two non-empty runs of letters, digits, underscores or
                // hyphens joined by one dot, and it must be at most 512 characters long. Anything
                // else shows the fixed unavailable message instead.
                if (launch != null && launch.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
                        && launch.length() <= 512) {
                    // The launch value goes in the URL fragment, after the hash, and the query
                    // marks the page as embedded.
                    openWeb(SHOP + "?embedded=huilife#launch=" + launch);
                } else {
                    Toast.makeText(requireContext(), "农本优选暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openWeb(String target) {
        // Does nothing for URLs that are not https, after the view is destroyed, or while an
        // overlay is already open.
        if (!isHttps(target) || container == null || overlay != null) return;
        Uri destination = Uri.parse(target);
        // Only overlays that start under the shop URL honour the in-page back link.
        final boolean shop = target.startsWith(SHOP);
        overlay = new WebView(requireContext());
        overlay.getSettings().setAllowFileAccess(false);
        overlay.getSettings().setAllowContentAccess(false);
        overlay.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        overlay.getSettings().setJavaScriptEnabled(true);
        overlay.getSettings().setDomStorageEnabled(true);
        overlay.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads in the overlay go ahead. Only top-level navigations are limited.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                Uri current = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
                // The back link closes the overlay only if it came from a user gesture and the
                // overlay is still on the starting host and path.
                if (shop && "huilife://back".equals(uri.toString()) && request.hasGesture()
                        && destination.getHost().equalsIgnoreCase(current.getHost())
                        && destination.getPath().equals(current.getPath())) {
                    closeOverlay();
                    return true;
                }
                // A top-level navigation stays in the overlay only if it is https, on the starting
                // host (ignoring case), and on the same effective port. All others are blocked.
                return !isHttps(uri.toString())
                        || !destination.getHost().equalsIgnoreCase(uri.getHost())
                        || httpsPort(destination) != httpsPort(uri);
            }
        });
        // The base page is hidden while the overlay covers it, and closeOverlay shows it again.
        webView.setVisibility(View.GONE);
        container.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.loadUrl(target);
    }

    /**
     * Returns true when it consumed the back press. It goes back in the overlay's history first
     * and closes the overlay once there is no history left.
     */
    public boolean handleBack() {
        if (overlay == null) return false;
        if (overlay.canGoBack()) overlay.goBack();
        else closeOverlay();
        return true;
    }

    private void closeOverlay() {
        if (overlay == null) {
            return;
        }
        // The field is cleared before teardown, so a second call, or a navigation callback during
        // destroy, sees no overlay.
        WebView view = overlay;
        overlay = null;
        view.stopLoading();
        container.removeView(view);
        view.destroy();
        webView.setVisibility(View.VISIBLE);
    }

    private static int httpsPort(@NonNull Uri uri) {
        // An explicit port of -1 means none was given, so the https default of 443 is used. A URL
        // with an explicit :443 then compares equal to one with no port.
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    @Override
    public void onDestroyView() {
        // The overlay is closed first, because closing it uses container and webView before they
        // are cleared below.
        closeOverlay();
        container.removeView(webView);
        container = null;
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }
}
