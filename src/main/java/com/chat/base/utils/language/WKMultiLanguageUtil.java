package com.chat.base.utils.language;

import android.text.TextUtils;

import com.chat.base.config.WKSharedPreferencesUtil;

import java.util.Locale;

/**
 * The language the user switched the app to, sent to the server as the "language" header.
 */
public class WKMultiLanguageUtil {
    private WKMultiLanguageUtil() {
    }

    private static class Holder {
        private static final WKMultiLanguageUtil INSTANCE = new WKMultiLanguageUtil();
    }

    public static WKMultiLanguageUtil getInstance() {
        return Holder.INSTANCE;
    }

    /** The chosen language, or the system's when the user chose none. */
    public String getSwitchType() {
        String type = WKSharedPreferencesUtil.getInstance().getSP("wk_language_type");
        return TextUtils.isEmpty(type) ? Locale.getDefault().getLanguage() : type;
    }
}
