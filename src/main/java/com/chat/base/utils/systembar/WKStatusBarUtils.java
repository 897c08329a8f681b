/*
 * Static helpers that change the status bar of a given window: edge-to-edge transparency, a tint
 * with a chosen opacity, and dark icons.
 */
package com.chat.base.utils.systembar;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

public class WKStatusBarUtils {
    // Lets the content draw under a transparent status bar.
    public static void transparentStatusBar(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setStatusBarColor(Window window, int color, int alpha) {
        // The alpha argument replaces the colour's own, so 0xFF112233 with alpha 128 becomes
        // 0x80112233.
        window.setStatusBarColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
    }

    // Dark status-bar icons, for light backgrounds.
    public static void setLightMode(Window window) {
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
    }
}
