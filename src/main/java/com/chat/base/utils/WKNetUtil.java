/*
 * Names the active network's transport from its ConnectivityManager capabilities.
 */
package com.chat.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class WKNetUtil {
    private WKNetUtil() {
    }

    /** "wifi", "mobile", "disconnect" or "unknown". */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return "unknown";
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // No active network yields null capabilities, reported as "disconnect".
        if (caps == null) return "disconnect";
        // Wi-Fi is checked before cellular, so a network with both reads "wifi"; other transports
        // give "unknown".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        return "unknown";
    }
}
