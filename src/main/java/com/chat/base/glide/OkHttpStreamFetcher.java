/*
 * Glide data fetcher that streams an image over OkHttp, choosing one of three routes by the kind
 * of URL. OfficialSupportImage models get their call and body from OfficialSupportMedia, tied to
 * their session. MediaCdnGlideUrl sources and avatar URLs are resolved through MediaCDN on its
 * executor, then sent to either the CDN client or the plain client. Other URLs go straight to the
 * plain client with the Glide headers. Each step rechecks current(), and any stale, denied or
 * failed step ends in fail, which reports to Glide unless cancelled; a CDN failure gets one retry
 * with a renewed URL.
 */
package com.chat.base.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.chat.base.media.AvatarCdnGlideUrl;
import com.chat.base.media.MediaCDN;
import com.chat.base.media.MediaCdnGlideUrl;
import com.chat.base.support.OfficialSupportMedia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpStreamFetcher implements DataFetcher<InputStream>, Callback {
    private final Call.Factory client;
    private final Call.Factory cdnClient;
    private final GlideUrl url;
    private final MediaCDN.Source source;
    private final boolean avatar;
    private InputStream stream;
    private ResponseBody responseBody;
    private volatile DataFetcher.DataCallback<? super InputStream> callback;
    private volatile Call call;
    private volatile boolean cancelled;
    /**
     * True when the last request went through the CDN; only then may retry renew the URL.
     */
    private boolean cdn;
    /**
     * Limits retry to one renewal per fetcher.
     */
    private boolean renewed;


    public OkHttpStreamFetcher(Call.Factory client, GlideUrl url) {
        this(client, url, MediaCDN.bodyClient);
    }

    OkHttpStreamFetcher(Call.Factory client, GlideUrl url, Call.Factory cdnClient) {
        this.client = client;
        this.cdnClient = cdnClient;
        this.url = url;
        // avatar is only set for URLs without a CDN source, so the two routes never overlap.
        source = url instanceof MediaCdnGlideUrl ? ((MediaCdnGlideUrl) url).source : null;
        avatar = source == null && MediaCDN.avatarURL(url.toStringUrl());
    }

    /**
     * All conditions must hold: cancel flips the first, and the others let a source or session
     * expire mid-load.
     */
    private boolean current() {
        return !cancelled && MediaCDN.allowed()
                && (source == null || source.current())
                && (!(url instanceof OfficialSupportImage)
                || ((OfficialSupportImage) url).session.current());
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        this.callback = callback;
        if (url instanceof OfficialSupportImage) {
            OfficialSupportImage model = (OfficialSupportImage) url;
            if (!current()) {
                fail();
                return;
            }
            try {
                call = OfficialSupportMedia.call(url.toStringUrl(), model.session);
                // The call is stored before this check, so a racing cancel either sees it and
                // cancels it or is seen here. A source gone stale meanwhile fails the load.
                if (!current()) {
                    call.cancel();
                    fail();
                } else call.enqueue(this);
            } catch (IOException throwable) {
                fail();
            }
            return;
        }
        // With neither source nor avatar, the URL is wrapped by Result.legacy and sent without
        // going through the MediaCDN executor.
        if (source == null && !avatar) {
            send(MediaCDN.Result.legacy(url.toStringUrl()));
        } else {
            resolve(false);
        }
    }

    /**
     * Runs on MediaCDN's executor, with this::fail handed over as the failure path. renewURL is
     * passed on for sources only, while avatars pass 256 for AvatarCdnGlideUrl and 0 otherwise.
     */
    private void resolve(boolean renewURL) {
        MediaCDN.execute(() -> {
            if (!current()) {
                fail();
                return;
            }
            send(source != null ? MediaCDN.resolve(source, url.toStringUrl(), renewURL)
                    : MediaCDN.avatar(url.toStringUrl(),
                    url instanceof AvatarCdnGlideUrl ? 256 : 0));
        }, this::fail);
    }

    private void send(MediaCDN.Result result) {
        if (!current() || result.state == MediaCDN.State.DENIED) {
            fail();
            return;
        }
        // CDN requests carry the source as a tag instead of the Glide headers; other requests copy
        // every header.
        cdn = result.state == MediaCDN.State.CDN;
        Request.Builder request = new Request.Builder().url(result.url);
        if (cdn) {
            request.tag(MediaCDN.Source.class, source);
        } else {
            for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // Stored before the check, for the same race reason as the protected path.
        call = (cdn ? cdnClient : client).newCall(request.build());
        if (!current()) {
            call.cancel();
            fail();
        } else call.enqueue(this);
    }

    private void fail() {
        // Read once, since cleanup can null the field at any time.
        DataCallback<? super InputStream> current = callback;
        if (!cancelled && current != null) {
            current.onLoadFailed(new IOException("Media is unavailable"));
        }
    }

    private boolean retry() {
        // Example: a CDN call fails and renewed is false, so resolve(true) runs; a second failure
        // finds renewed true and fails.
        if (cdn && !renewed && current()) {
            renewed = true;
            resolve(true);
            return true;
        }
        return false;
    }

    @Override
    public void cleanup() {
        // Setting cancelled first keeps fail from reporting after cleanup.
        cancelled = true;
        callback = null;
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
        if (responseBody != null) responseBody.close();
    }

    @Override
    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) current.cancel();
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException throwable) {
        if (!retry()) fail();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        if (url instanceof OfficialSupportImage) {
            OfficialSupportImage model = (OfficialSupportImage) url;
            DataCallback<? super InputStream> current = callback;
            // A cancelled load still closes its response so the connection is released.
            if (cancelled || current == null) {
                response.close();
                return;
            }
            try {
                stream = OfficialSupportMedia.body(response, model.session);
                // Kept so that cleanup can close it after Glide is done with the stream.
                responseBody = response.body();
                if (current()) {
                    current.onDataReady(stream);
                } else {
                    response.close();
                    fail();
                }
            } catch (IOException throwable) {
                response.close();
                fail();
            }
            return;
        }
        if (!current() || callback == null) {
            response.close();
            fail();
            return;
        }
        // Non-2xx or bodiless responses may retry through a renewed CDN URL before failing.
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            if (!retry()) fail();
            return;
        }
        responseBody = response.body();
        stream = responseBody.byteStream();
        // Checked again because cancel can land between the first check and here. The callback
        // is read once, as cleanup may clear it at any time.
        DataCallback<? super InputStream> current = callback;
        if (!current() || current == null) {
            response.close();
            fail();
        } else current.onDataReady(stream);
    }
}
