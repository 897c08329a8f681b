/*
 * A singleton for the current time in whole seconds, plus a static formatter for durations.
 */
package com.lorvevan.wukongim.utils;

import java.util.Locale;

public class DateUtils {
    private static final DateUtils INSTANCE = new DateUtils();

    public static DateUtils getInstance() {
        return INSTANCE;
    }

    public long getCurrentSeconds() {
        // Integer division drops the milliseconds, so 1999 ms reads as 1 s.
        return System.currentTimeMillis() / 1000;
    }

    /// Call timer text: 65 -> "01:05", 3725 -> "1:02:05"; a negative duration gives "".
    public static String formatDuration(long seconds) {
        if (seconds < 0) return "";
        // Zero formats as "00:00". Hours are not padded and carry no upper bound.
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }
}
