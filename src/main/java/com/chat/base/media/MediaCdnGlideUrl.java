/*
 * Glide URL that carries a session-scoped media Source and appends its key, so cache entries
 * differ per session, message, part and thumb.
 */
package com.chat.base.media;

import com.bumptech.glide.load.model.GlideUrl;
import com.lorvevan.wukongim.entity.WKMsg;

public class MediaCdnGlideUrl extends GlideUrl {
    public final MediaCDN.Source source;

    public MediaCdnGlideUrl(String url, WKMsg m, String part, int thumb) {
        super(url);
        source = new MediaCDN.Source(m, part, thumb);
    }

    public String getCacheKey() {
        return super.getCacheKey() + "|" + source.key();
    }
}
