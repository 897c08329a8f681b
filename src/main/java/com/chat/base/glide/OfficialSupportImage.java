/*
 * Loads protected media through a Glide model tied to the session taken when the model is built.
 * load hands ordinary URLs straight to Glide. For protected URLs it turns off disk and memory
 * caching and keys the model by the session's cacheId. When a resource arrives, the listener
 * returns true if the session is no longer current, which in Glide stops the resource from
 * reaching the target.
 */
package com.chat.base.glide;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chat.base.support.OfficialSupport;
import com.chat.base.support.OfficialSupportPolicy;

public final class OfficialSupportImage extends GlideUrl {
    final OfficialSupport.Session session;

    private OfficialSupportImage(String value) {
        super(value);
        // Taken at construction, so later checks compare against the session that started this
        // load.
        session = OfficialSupport.session();
    }

    @Override
    public String getCacheKey() {
        return super.getCacheKey() + "|" + session.cacheId();
    }

    public static <T> RequestBuilder<T> load(RequestBuilder<T> request, String url) {
        if (!OfficialSupportPolicy.isProtectedMedia(url)) return request.load(url);
        OfficialSupportImage model = new OfficialSupportImage(url);
        return request.load(model)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<T>() {
                    @Override
                    public boolean onLoadFailed(GlideException error, Object source, Target<T> target, boolean first) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(T resource, Object source, Target<T> target, DataSource dataSource, boolean first) {
                        return !model.session.current();
                    }
                });
    }
}
