/*
 * Glide URL whose cache key is the parent key plus "|avatar256", keeping these entries apart.
 */
package com.chat.base.media;

import com.chat.base.glide.MyGlideUrlWithId;

public final class AvatarCdnGlideUrl extends MyGlideUrlWithId {
    public AvatarCdnGlideUrl(String url, String id) {
        super(url, id);
    }

    @Override
    public String getCacheKey() {
        return super.getCacheKey() + "|avatar256";
    }
}
