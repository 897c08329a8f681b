package com.lorvevan.wukongim;

import android.content.Context;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;

/// Process-wide SDK state: the app's login and the connect flag.
public class WKIMApplication {
    private static final WKIMApplication INSTANCE = new WKIMApplication();
    /// Cleared by a kick or a refused login, set again by the server's reconnect request or a new login token; while false nothing dials.
    public volatile boolean isCanConnect = true;

    public static WKIMApplication getInstance() {
        return INSTANCE;
    }

    /// The application context that WKBaseApplication.init was given.
    public Context getContext() {
        return WKBaseApplication.getInstance().getContext();
    }

    /// The logged-in uid and token are the app's session (WKConfig).
    public String getUid() {
        return getContext() == null ? "" : WKConfig.getInstance().getUid();
    }

    public String getToken() {
        return getContext() == null ? "" : WKConfig.getInstance().getToken();
    }
}
