package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.chat.base.WKBaseApplication;

/**
 * The app's settings file. IMForegroundService reads the same file and keys directly.
 */
public class WKSharedPreferencesUtil {
    public static final String SP_NAME = "wkSharedPreferences";

    private WKSharedPreferencesUtil() {
    }

    private static class Holder {
        private static final WKSharedPreferencesUtil INSTANCE = new WKSharedPreferencesUtil();
    }

    public static WKSharedPreferencesUtil getInstance() {
        return Holder.INSTANCE;
    }

    private SharedPreferences sp() {
        return WKBaseApplication.getInstance().getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unset key reads true: the agreement flag blocks the network until the user has agreed.
     */
    public boolean getBoolean(String key) {
        return sp().getBoolean(key, true);
    }

    public String getSP(String key) {
        return sp().getString(key, "");
    }

    public void putSP(String key, String value) {
        sp().edit().putString(key, value).apply();
    }
}
