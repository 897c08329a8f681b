package com.chat.base.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Collection;
import java.util.Locale;

public class StringUtils {
    private StringUtils() {
    }

    /** Null, an empty or blank text, or an empty collection. */
    public static boolean isEmpty(Object value) {
        if (value == null) return true;
        if (value instanceof CharSequence) return value.toString().trim().isEmpty();
        return value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /** The text with every occurrence of key (ignoring case) in the given color. */
    public static SpannableString findSearch(int color, String text, String key) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (text == null || key == null || key.isEmpty()) return span;
        String lower = text.toLowerCase(Locale.ROOT), k = key.toLowerCase(Locale.ROOT);
        for (int i = lower.indexOf(k); i >= 0; i = lower.indexOf(k, i + k.length())) {
            span.setSpan(new ForegroundColorSpan(color), i, i + k.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
