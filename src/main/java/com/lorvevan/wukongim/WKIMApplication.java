package com.lorvevan.wukongim;

import android.content.Context;
import android.content.SharedPreferences;

import com.chat.base.WKBaseApplication;

/// Process-wide SDK state: the login from the app's preferences and the connect flag.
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

    /// The app keeps the logged-in uid and token in wkSharedPreferences (wk_uid / wk_token).
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE);
    }

    public String getUid() {
        return getContext() == null ? "" : prefs().getString("wk_uid", "");
    }

    public String getToken() {
        return getContext() == null ? "" : prefs().getString("wk_token", "");
    }
}
