package com.lorvevan.wukongim;

import android.content.Context;
import android.content.SharedPreferences;

/// Process-wide SDK state: the application context, the login from the app's preferences and the connect flag.
public class WKIMApplication {
    private static final WKIMApplication INSTANCE = new WKIMApplication();
    private Context context;
    /// Cleared by a kick, set again by a reconnect request; while false nothing dials.
    public volatile boolean isCanConnect = true;

    public static WKIMApplication getInstance() {
        return INSTANCE;
    }

    void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /// The app keeps the logged-in uid and token in wkSharedPreferences (wk_uid / wk_token).
    private SharedPreferences prefs() {
        return context.getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE);
    }

    public String getUid() {
        return context == null ? "" : prefs().getString("wk_uid", "");
    }

    public String getToken() {
        return context == null ? "" : prefs().getString("wk_token", "");
    }
}
