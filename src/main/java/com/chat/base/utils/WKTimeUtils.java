/*
 * Singleton time helper that turns epoch milliseconds into a short chat label, chosen by comparing
 * the date with now. It also re-formats a server date string into another pattern, and gives back
 * the input when it cannot be parsed.
 */
package com.chat.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WKTimeUtils {
    private WKTimeUtils() {
    }

    private static class Holder {
        private static final WKTimeUtils INSTANCE = new WKTimeUtils();
    }

    public static WKTimeUtils getInstance() {
        return Holder.INSTANCE;
    }

    public long getCurrentMills() {
        return System.currentTimeMillis();
    }

    /** Message time: HH:mm today, 昨天 HH:mm, MM-dd this year, else yyyy-MM-dd. */
    public String getTimeString(long mills) {
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.setTimeInMillis(mills);
        String pattern;
        // The year is checked first, so 31 December seen on 1 January gets the full date, not the
        // yesterday label.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) pattern = "yyyy-MM-dd";
        else if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) pattern = "HH:mm";
        else if (now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) == 1) pattern = "昨天 HH:mm";
        else pattern = "MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(mills));
    }

    /** Re-formats a server time (yyyy-MM-dd HH:mm:ss); an unreadable one is returned as it is. */
    public String getTimeWithFormat(String date, String format) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
            return new SimpleDateFormat(format, Locale.getDefault()).format(parsed);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }
}
