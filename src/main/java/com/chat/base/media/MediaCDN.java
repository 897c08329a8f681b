/*
 * Resolves short-lived CDN URLs for message media and avatars, or falls back to a legacy URL, or
 * denies access. Callers build a Source from a message and call resolve or resolveAsync. resolve
 * checks policy and session, then looks in an LRU ticket cache keyed by Source.key; on a miss it
 * runs or joins one shared pending FutureTask that calls mint. mint and avatar each take a permit
 * from one six-slot semaphore before calling the metadata endpoint, read at most 16 KiB of JSON,
 * and accept a URL only if validTicket passes. bodyClient re-checks policy, session and ticket
 * shape on each media request.
 */
package com.chat.base.media;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.net.CommonRequestParamInterceptor;
import com.chat.base.net.LogInterceptor;
import com.chat.base.net.NetworkRouteInterceptor;
import com.chat.base.net.OkHttpUtils;
import com.lorvevan.wukongim.TeenNetworkPolicy;
import com.lorvevan.wukongim.entity.WKMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class MediaCDN {
    /**
     * CDN carries a validated ticket URL, LEGACY carries the caller's fallback or plain avatar
     * URL, and DENIED carries an empty URL.
     */
    public enum State {CDN, LEGACY, DENIED}

    /**
     * Snapshot of a media request plus the session it was made under, so later checks can detect a
     * logout, a token change or a new session generation.
     */
    public static final class Source implements NetworkRouteInterceptor.RequestScope {
        public final String messageId, channelId, part, uid, token;
        public final long sequence, generation;
        public final byte channelType;
        public final int thumb;

        public Source(WKMsg m, String part, int thumb) {
            messageId = m.messageID;
            sequence = m.messageSeq;
            channelId = m.channelID;
            channelType = m.channelType;
            this.part = part;
            this.thumb = thumb;
            WKConfig c = WKConfig.getInstance();
            // The uid, token and generation are read inside one synchronized block on the config
            // instance so that all three come from the same session.
            synchronized (c) {
                uid = c.getUid();
                token = c.getToken();
                generation = c.getSessionGeneration();
            }
        }

        /**
         * True only while the policy allows media, no logout is in progress, and the live uid,
         * token and generation all equal the snapshot; any change makes pending results deny.
         */
        public boolean current() {
            WKConfig c = WKConfig.getInstance();
            return allowed() && !c.isLoggingOut() && Objects.equals(uid, c.getUid()) && Objects.equals(token, c.getToken()) && generation == c.getSessionGeneration();
        }

        public boolean canResolve() {
            return usable();
        }

        boolean usable() {
            // Needs a non-empty message id other than "0", a positive sequence and a non-empty
            // channel id; otherwise resolve skips the CDN and returns the fallback.
            return messageId != null && !messageId.isEmpty() && !"0".equals(messageId) && sequence > 0 && channelId != null && !channelId.isEmpty();
        }

        String key() {
            // Cache and flight key; for uid u1, generation 3, message m9, seq 42, channel c, type
            // 2, part image and thumb 0 it is u1|3|m9|42|c|2|image|0, so a new session never
            // reuses another session's entry.
            return uid + "|" + generation + "|" + messageId + "|" + sequence + "|" + channelId + "|" + channelType + "|" + part + "|" + thumb;
        }
    }

    public static final class Result {
        public final State state;
        public final String url;
        /**
         * Expiry in Unix seconds; legacy and denied results use 0, so they never pass the cache
         * freshness check.
         */
        public final long expires;

        Result(State state, String url, long expires) {
            this.state = state;
            this.url = url;
            this.expires = expires;
        }

        public static Result legacy(String u) {
            return new Result(State.LEGACY, u, 0);
        }

        public static Result denied() {
            return new Result(State.DENIED, "", 0);
        }
    }

    /**
     * Receives the outcome on a worker thread, or on the thread that called resolveAsync when the
     * pool rejects the task.
     */
    public interface Completion {
        void complete(Result result);
    }

    private MediaCDN() {
    }

    public static boolean allowed() {
        // Media is blocked while the teen network restriction is active or while the stored
        // agreement-dialog flag is set.
        return !TeenNetworkPolicy.isRestricted() && !WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog_v3_20261101");
    }

    /**
     * Four fixed threads and a 96-slot queue; once four tasks are running and 96 are waiting,
     * further submissions are rejected and execute runs the bypass instead.
     */
    private static final ExecutorService workers = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(96));
    /**
     * Fair semaphore shared by mint and avatar, capping metadata calls in progress at six.
     */
    private static final Semaphore metadataSlots = new Semaphore(6, true);
    /**
     * Access-ordered LinkedHashMap, so removeEldestEntry evicts the least recently read ticket
     * when a 257th is added; all access happens under its own monitor.
     */
    private static final Map<String, Result> tickets = new LinkedHashMap<String, Result>(32, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Result> e) {
            return size() > 256;
        }
    };
    /**
     * Pending metadata calls by key, guarded by the tickets monitor and capped at 128 in resolve.
     */
    private static final Map<String, FutureTask<Result>> flights = new LinkedHashMap<>();
    /**
     * Session that the cached tickets belong to; resolve compares it with each Source to decide
     * when to clear both maps.
     */
    private static String ownerUid, ownerToken;
    private static long ownerGeneration;

    /**
     * Submits query to the pool; on rejection, runs bypass synchronously on the caller's thread.
     */
    public static void execute(Runnable query, Runnable bypass) {
        try {
            workers.execute(query);
        } catch (RejectedExecutionException e) {
            bypass.run();
        }
    }

    private static volatile OkHttpClient api;
    // Avatar metadata client: no credentials, no redirects and a short call timeout.
    private static final OkHttpClient publicMetadata = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(7, TimeUnit.SECONDS).addInterceptor(new NetworkRouteInterceptor()).build();

    private static OkHttpClient api() {
        // Double-checked lazy initialisation; the volatile field makes the built client visible to
        // other threads once it is assigned.
        if (api == null) synchronized (MediaCDN.class) {
            if (api == null) {
                OkHttpClient.Builder b = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
                // No HTTP cache and no redirect following; a 3xx response is not successful, so
                // mint returns the fallback.
                b.cache(null).callTimeout(7, TimeUnit.SECONDS)
                        .followRedirects(false).followSslRedirects(false);
                // Metadata requests carry explicit token headers, so the common signing and
                // logging interceptors are removed from this client.
                b.interceptors().removeIf(i -> i instanceof CommonRequestParamInterceptor || i instanceof LogInterceptor);
                api = b.build();
            }
        }
        return api;
    }

    /**
     * The bypass path makes no network call; it returns the fallback while the session is current
     * and a denial otherwise.
     */
    public static void resolveAsync(Source source, String fallback, boolean force, Completion done) {
        // Runs on the bounded worker pool; when it is full the fallback result is delivered at once.
        execute(() -> done.complete(resolve(source, fallback, force)), () -> done.complete(source.current() ? Result.legacy(fallback) : Result.denied()));
    }

    public static Result resolve(Source source, String fallback, boolean force) {
        // Order matters: policy comes first, an unusable source gets the fallback without a
        // session check, and only a usable source needs a current session and a non-empty token.
        if (!allowed()) return Result.denied();
        if (source == null || !source.usable()) return Result.legacy(fallback);
        if (!source.current() || source.token == null || source.token.isEmpty()) return Result.denied();
        String key = source.key();
        boolean own;
        FutureTask<Result> flight;
        synchronized (tickets) {
            // A new user, token or session generation clears all cached tickets and pending requests.
            if (!Objects.equals(ownerUid, source.uid) || !Objects.equals(ownerToken, source.token) || ownerGeneration != source.generation) {
                tickets.clear();
                flights.clear();
                ownerUid = source.uid;
                ownerToken = source.token;
                ownerGeneration = source.generation;
            }
            // expires is in seconds, so it is scaled to milliseconds; at now 1000 s, a ticket
            // expiring at 1040 s is reused (1,040,000 > 1,030,000), while one expiring at 1020 s
            // is fetched again. force skips the cache.
            Result cached = tickets.get(key);
            // Reuse a cached ticket unless it expires within 30 seconds; requests for the same
            // key share one pending metadata call.
            if (!force && cached != null && cached.expires * 1000 > System.currentTimeMillis() + 30_000)
                return cached;
            flight = flights.get(key);
            // Too many pending requests: fall back to the legacy URL.
            if (flight == null) {
                if (flights.size() >= 128) return Result.legacy(fallback);
                // The task is created but not started here; its owner runs it outside the lock so
                // other threads can join it.
                flights.put(key, flight = new FutureTask<>(() -> mint(source, fallback)));
                own = true;
            } else own = false;
        }
        // The owning thread runs mint itself; joining threads wait on the same task.
        if (own) flight.run();
        try {
            // Waits at most eight seconds; a timeout, an interruption or an exception from the
            // task lands in the catch below.
            Result r = flight.get(8, TimeUnit.SECONDS);
            // The session may have ended during the call, so the result is discarded in that case.
            if (!source.current()) return Result.denied();
            synchronized (tickets) {
                // Only CDN results are cached; DENIED evicts any old ticket, and LEGACY leaves the
                // cache unchanged.
                if (r.state == State.CDN) tickets.put(key, r); else if (r.state == State.DENIED) tickets.remove(key);
            }
            return r;
        } catch (Exception ignored) {
            return source.current() ? Result.legacy(fallback) : Result.denied();
        } finally {
            synchronized (tickets) {
                // The identity check keeps a flight created later for the same key, for example
                // after a session change cleared the map, from being removed.
                if (flights.get(key) == flight) flights.remove(key);
            }
        }
    }

    private static Result mint(Source source, String fallback) {
        boolean permit = false;
        try {
            // Checked again because the task may run after the session has changed.
            if (!source.current()) return Result.denied();
            // Concurrent metadata requests are limited by a shared semaphore; waiting longer
            // than two seconds falls back to the legacy URL.
            permit = metadataSlots.tryAcquire(2, TimeUnit.SECONDS);
            if (!permit) return Result.legacy(fallback);
            JSONObject b = new JSONObject();
            b.put("message_id", source.messageId);
            b.put("message_seq", source.sequence);
            b.put("channel_id", source.channelId);
            b.put("channel_type", source.channelType);
            b.put("part", source.part);
            b.put("thumb", source.thumb);
            // Session credentials go in headers, and the Source is tagged as the request scope
            // read by NetworkRouteInterceptor.
            Request req = new Request.Builder().url(WKApiConfig.baseUrl + "message/media/cdn").header("token", source.token).header("uid", source.uid).header("Cache-Control", "no-store").header("os", "Android").header("version", WKBaseApplication.getInstance().versionName).tag(NetworkRouteInterceptor.RequestScope.class, source).post(RequestBody.create(b.toJSONString(), MediaType.get("application/json"))).build();
            try (Response r = api().newCall(req).execute()) {
                // A stale session or an authorization error denies access.
                if (!source.current() || r.code() == 401 || r.code() == 403) return Result.denied();
                // Other failures fall back to the legacy URL.
                if (!r.isSuccessful() || r.body() == null) return Result.legacy(fallback);
                // The metadata body is size-bounded before parsing.
                JSONObject o = JSON.parseObject(readMetadata(r.body().byteStream()));
                String url = o.getString("url");
                // getLongValue yields 0 when the field is absent, which fails validTicket's
                // expires > now check.
                long exp = o.getLongValue("expires_at");
                if (!validTicket(url, exp, System.currentTimeMillis() / 1000)) return Result.legacy(fallback);
                return new Result(State.CDN, url, exp);
            }
        } catch (Exception ignored) {
            return source.current() ? Result.legacy(fallback) : Result.denied();
        } finally {
            if (permit) metadataSlots.release();
        }
    }

    public static boolean validTicket(String value, long expires, long now) {
        try {
            URI u = URI.create(value);
            // Accepts only https on the fixed host and the default port, with no user info or
            // fragment, a single file name with an extension, and an auth_key query; expiry must
            // be in the future and at most 901 s ahead, so at now 1000 an expiry of 1901 passes
            // and 1902 fails.
            return "https".equals(u.getScheme()) && "files.example".equals(u.getHost()) && u.getPort() == -1 && u.getUserInfo() == null && u.getFragment() == null && u.getRawPath().matches("/v1/media/cdn/v1/[A-Za-z0-9_-]+\\.[a-z0-9]+") && u.getRawQuery() != null && u.getRawQuery().matches("auth_key=[0-9]+-0-0-[a-f0-9]{32}") && expires > now && expires - now <= 901;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean avatarURL(String value) {
        try {
            // HttpUrl.get throws on malformed input, which the catch turns into false. Ports are
            // compared after HttpUrl fills in scheme defaults, and a URL with no query passes
            // because allMatch over no names is true.
            HttpUrl u = HttpUrl.get(value);
            HttpUrl b = HttpUrl.get(WKApiConfig.baseUrl);
            // Only same-origin user/group avatar paths without credentials and with known query
            // parameters qualify.
            return u.scheme().equals(b.scheme()) && u.host().equals(b.host()) && u.port() == b.port() && u.username().isEmpty() && u.password().isEmpty() && u.encodedPath().matches("/v1/(users|groups)/[^/]+/avatar") && u.queryParameterNames().stream().allMatch(n -> n.equals("v") || n.equals("revision") || n.equals("thumb"));
        } catch (Exception ignore) {
            return false;
        }
    }

    public static Result avatar(String fallback, int thumb) {
        if (!allowed()) return Result.denied();
        if (!avatarURL(fallback)) return Result.legacy(fallback);
        // The resolve request adds cdn=resolve, while plain keeps only the thumb parameter and is
        // returned for every failure that is not a denial.
        HttpUrl.Builder b = HttpUrl.get(fallback).newBuilder().setQueryParameter("thumb", String.valueOf(thumb)).setQueryParameter("cdn", "resolve");
        String plain = HttpUrl.get(fallback).newBuilder().setQueryParameter("thumb", String.valueOf(thumb)).build().toString();
        boolean permit = false;
        try {
            permit = metadataSlots.tryAcquire(2, TimeUnit.SECONDS);
            // No metadata slot available in time: use the plain avatar URL.
            if (!permit) return Result.legacy(plain);
            // No credentials are attached, and noStore keeps OkHttp from caching the metadata
            // response.
            Request request = new Request.Builder().url(b.build()).cacheControl(new CacheControl.Builder().noStore().build()).build();
            try (Response response = publicMetadata.newCall(request).execute()) {
                // Authorization errors deny; other failures fall back to the plain avatar URL.
                if (!allowed() || response.code() == 401 || response.code() == 403) return Result.denied();
                // A missing Content-Type becomes the string "null", which fails the JSON check.
                if (response.body() == null || !response.isSuccessful() || !String.valueOf(response.header("Content-Type")).contains("application/json"))
                    return Result.legacy(plain);
                JSONObject o = JSON.parseObject(readMetadata(response.body().byteStream()));
                String url = o.getString("url");
                long exp = o.getLongValue("expires_at");
                return validTicket(url, exp, System.currentTimeMillis() / 1000) ? new Result(State.CDN, url, exp) : Result.legacy(plain);
            }
        } catch (Exception ignored) {
            return Result.legacy(plain);
        } finally {
            if (permit) metadataSlots.release();
        }
    }

    private static String readMetadata(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        // Metadata larger than 16 KiB is rejected.
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so the buffer never exceeds 16384 bytes; for example, 15000
            // bytes held plus a 2048-byte read gives 17048 and throws.
            if (output.size() + read > 16384) throw new IOException("media metadata exceeds bound");
            output.write(buffer, 0, read);
        }
        // Decoded as UTF-8 for the JSON parser.
        return output.toString("UTF-8");
    }

    // Client for media bodies: every request must still be allowed, belong to the current
    // session and target a valid CDN ticket URL.
    public static final OkHttpClient bodyClient = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(10, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).addInterceptor(chain -> {
        // The Source tag is optional; untagged requests skip the session check but still need the
        // policy and a valid ticket URL.
        Source source = chain.request().tag(Source.class);
        if (!allowed() || source != null && !source.current()) throw new IOException("Media access is no longer available");
        long now = System.currentTimeMillis() / 1000;
        // Expiry is passed as now + 1, so the time checks always pass and only the URL shape is
        // tested.
        if (!validTicket(chain.request().url().toString(), now + 1, now)) throw new IOException("Unapproved media transport");
        return chain.proceed(chain.request());
    }).build();
}
