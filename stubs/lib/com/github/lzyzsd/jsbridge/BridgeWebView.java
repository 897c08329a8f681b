// Stand-in for JsBridge (com.github.lzyzsd:jsbridge), which no registry here serves: the WebView
// base class SafeBridgeWebView extends. The app registers no bridge handlers, so it is a WebView.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BridgeWebView extends WebView {
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BridgeWebView(Context context) {
        super(context);
    }
}
