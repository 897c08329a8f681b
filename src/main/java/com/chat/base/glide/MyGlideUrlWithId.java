/*
 * Glide URL tagged with an id: the id is added as a v query parameter and to the cache key, so a
 * changed id misses the cache.
 */
package com.chat.base.glide;

import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

public class MyGlideUrlWithId extends GlideUrl {
    private final String id;

    public MyGlideUrlWithId(String url, String id) {
        // Example: url a?b=1 with id 7 gives a?b=1&v=7; an empty id leaves the url unchanged.
        super(TextUtils.isEmpty(id) ? url
                : url + (url.contains("?") ? "&" : "?") + "v=" + Uri.encode(id));
        this.id = id;
    }

    @Override
    public String getCacheKey() {
        return !TextUtils.isEmpty(id) ? super.getCacheKey() + "#" + id : super.getCacheKey();
    }
}
