/*
 * A singleton that forwards error messages to Android's Log.e, using the "WKIM" tag unless one is
 * given.
 */
package com.lorvevan.wukongim.utils;

import android.util.Log;

public class WKLoggerUtils {
    private static final String TAG = "WKIM";
    private static final WKLoggerUtils INSTANCE = new WKLoggerUtils();

    public static WKLoggerUtils getInstance() {
        return INSTANCE;
    }

    public void e(String msg) {
        e(TAG, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
