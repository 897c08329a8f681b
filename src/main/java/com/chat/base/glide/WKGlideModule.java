/*
 * Registers a loader that takes over Glide's network path for GlideUrl models. Each GlideUrl
 * becomes LoadData whose fetcher is an OkHttpStreamFetcher on OkHttpUtils' shared client, so image
 * requests pass through the same interceptors as API calls. applyOptions and teardown leave
 * Glide's defaults alone.
 */
package com.chat.base.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.chat.base.net.OkHttpUtils;

import java.io.InputStream;

/**
 * Named in the manifest's meta-data: every GlideUrl, and so every http(s) string Glide loads,
 * goes through OkHttpStreamFetcher on the app's shared client.
 */
public class WKGlideModule implements GlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // replace, unlike append, removes Glide's own GlideUrl-to-InputStream loaders, so this
        // factory is the only one for that pair.
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl url, int width, int height, @NonNull Options options) {
                        // The GlideUrl serves as the load's source key; width, height and options
                        // do not change the fetch.
                        return new LoadData<>(url, new OkHttpStreamFetcher(OkHttpUtils.getInstance().getOkHttpClient(), url));
                    }

                    @Override
                    public boolean handles(@NonNull GlideUrl url) {
                        // Accepting every GlideUrl means no other loader is tried for this model.
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }
}
