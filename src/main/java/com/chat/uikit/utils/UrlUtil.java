package com.chat.uikit.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {
    private UrlUtil() {
    }

    /** The query parameters of url, decoded; the first value wins for a repeated name. */
    public static Map<String, String> getQueryParams(String url) {
        Map<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) return params;
        for (String name : uri.getQueryParameterNames()) params.put(name, uri.getQueryParameter(name));
        return params;
    }
}
