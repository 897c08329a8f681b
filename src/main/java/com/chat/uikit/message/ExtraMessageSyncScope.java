/*
 * Binds one channel's extra-message sync to the login session, API node, base URL and Retrofit
 * instance that were live when it was built, and refuses to act once any of them changes. current
 * compares the captured values with live configuration and gates version reads, saves, each HTTP
 * request and forced logout. Staleness surfaces as a CancellationException or IOException. load
 * posts one page request from the given version and maps its outcome onto the Callback, marking
 * network errors, timeouts, 429 and 5xx as retryable.
 */
package com.chat.uikit.message;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKConstants;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.CommonRequestParamInterceptor;
import com.chat.base.net.RetrofitUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;
import com.lorvevan.wukongim.manager.BaseManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;

/** Captures the owner, endpoint, transport, and session generation used by one extra stream. */
final class ExtraMessageSyncScope implements ExtraMessageSync.Work<WKSyncExtraMsg> {
    /**
     * Session generation at construction; any later change makes current return false.
     */
    final long epoch;
    final String uid;
    final String token;
    final String node;
    final String base;
    final Retrofit source;
    final String channel;
    final byte type;
    private MsgService service;

    ExtraMessageSyncScope(String channel, byte type) {
        WKConfig config = WKConfig.getInstance();
        this.epoch = config.getSessionGeneration();
        this.uid = config.getUid();
        this.token = config.getToken();
        this.node = ServiceNode.current().id;
        this.base = WKApiConfig.baseUrl;
        this.source = RetrofitUtils.getInstance().getRetrofit();
        this.channel = channel;
        this.type = type;
    }

    /**
     * Compares only session, node, base URL and transport fields, the Retrofit instance by
     * identity; channel and type take no part.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ExtraMessageSyncScope)) {
            return false;
        }
        ExtraMessageSyncScope scope = (ExtraMessageSyncScope) object;
        return epoch == scope.epoch
                && source == scope.source
                && Objects.equals(uid, scope.uid)
                && Objects.equals(token, scope.token)
                && Objects.equals(node, scope.node)
                && Objects.equals(base, scope.base);
    }

    @Override
    public int hashCode() {
        // identityHashCode of source matches the identity comparison in equals.
        return Objects.hash(uid, token, epoch, node, base, System.identityHashCode(source));
    }

    @Override
    public boolean current() {
        WKConfig config = WKConfig.getInstance();
        // An empty uid or token counts as stale, as does a logout in progress or a Retrofit
        // instance replaced since construction.
        return uid != null && !uid.isEmpty()
                && token != null && !token.isEmpty()
                && epoch == config.getSessionGeneration()
                && !config.isLoggingOut()
                && Objects.equals(uid, config.getUid())
                && Objects.equals(token, config.getToken())
                && Objects.equals(uid, WKIMApplication.getInstance().getUid())
                && Objects.equals(node, ServiceNode.current().id)
                && Objects.equals(base, WKApiConfig.baseUrl)
                && source == RetrofitUtils.getInstance().getRetrofit();
    }

    /**
     * Either rejection throws CancellationException, which begin and complete in ExtraMessageSync
     * catch as a RuntimeException; the resulting failure then finds current false and drops the
     * entry.
     */
    private void inCurrentSession(Runnable runnable) {
        boolean accepted = WKConfig.getInstance().runIfSessionCurrent(epoch, uid, token, () -> {
            if (!current()) {
                throw new CancellationException("Extra sync scope changed");
            }
            runnable.run();
        });
        if (!accepted) {
            throw new CancellationException("Extra sync session changed");
        }
    }

    @Override
    public long version() {
        // The one-element array lets the lambda hand back the value it reads.
        long[] result = {0L};
        inCurrentSession(() -> result[0] = WKIM.getInstance().getMsgManager()
                .getMsgExtraMaxVersionWithChannel(channel, type));
        return result[0];
    }

    @Override
    public boolean apply(List<WKSyncExtraMsg> items) {
        boolean[] saved = {false};
        // saved stays false, which ExtraMessageSync treats as a failure, unless the guarded save
        // reports success.
        inCurrentSession(() -> BaseManager.withCallbackGuard(this::current,
                () -> saved[0] = WKIM.getInstance().getMsgManager().saveRemoteExtraMsgChecked(
                        new WKChannel(channel, type), items)));
        return saved[0];
    }

    /**
     * Built once and cached; a call factory other than OkHttpClient throws IllegalStateException
     * inside deferCurrent, so it becomes a stream error with status 0 and is retried.
     */
    private MsgService service() {
        if (service != null) {
            return service;
        }
        if (!(source.callFactory() instanceof OkHttpClient)) {
            throw new IllegalStateException("Unsupported extra sync transport");
        }
        OkHttpClient base = (OkHttpClient) source.callFactory();
        // Checked at send time, so a request issued after a logout or node switch fails with
        // IOException instead of carrying old credentials.
        Interceptor auth = chain -> {
            if (!current()) {
                throw new IOException("Extra sync session changed");
            }
            return chain.proceed(chain.request().newBuilder()
                    .header("uid", uid)
                    .header("token", token)
                    .header("Cache-Control", "no-store")
                    .build());
        };
        // The response cache is removed and no-store is sent, so sync pages never come from a
        // cache; the 20 second call timeout matches the stream timeout in load.
        OkHttpClient.Builder builder = base.newBuilder()
                .cache(null)
                .callTimeout(20, TimeUnit.SECONDS);
        builder.interceptors().add(0, auth);
        // Re-apply the session headers after the shared request parameter interceptor.
        for (int index = 1; index < builder.interceptors().size(); index++) {
            if (builder.interceptors().get(index) instanceof CommonRequestParamInterceptor) {
                builder.interceptors().add(index + 1, auth);
                break;
            }
        }
        OkHttpClient client = builder.build();
        // The call factory also stamps uid and token on each request before it enters the client.
        service = source.newBuilder().callFactory(request -> client.newCall(request.newBuilder()
                .header("uid", uid)
                .header("token", token)
                .build())).build().create(MsgService.class);
        return service;
    }

    /**
     * When stale, the stream fails at once with a CancellationException, which the subscriber
     * reports as its one, final failure.
     */
    static <T> Observable<T> deferCurrent(BooleanSupplier current, Supplier<Observable<T>> source) {
        // The check runs at each subscription, not when the Observable is built.
        return Observable.defer(() -> {
            if (current.getAsBoolean()) {
                return source.get();
            }
            return Observable.error(new CancellationException("Extra sync scope changed"));
        });
    }

    @Override
    public ExtraMessageSync.Cancel load(long version,
            ExtraMessageSync.Callback<WKSyncExtraMsg> callback) {
        // Asks for up to 1000 extras newer than version, tagged with this device's UUID.
        JSONObject body = new JSONObject();
        body.put("channel_id", channel);
        body.put("channel_type", type);
        body.put("extra_version", version);
        body.put("limit", 1000);
        body.put("source", WKConstants.getDeviceUUID());
        // take(1) keeps only the first response, switchIfEmpty turns a completion without a value
        // into an IOException, and timeout fails a stream that stays silent for 20 seconds.
        return deferCurrent(this::current, () -> service().syncExtraMsg(body))
                .subscribeOn(Schedulers.io())
                .take(1)
                .switchIfEmpty(Observable.error(new IOException("Empty extra sync transport response")))
                .timeout(20, TimeUnit.SECONDS)
                .subscribe(callback::success, error -> {
                    // Non-HTTP errors get status 0, so an IOException or timeout is retryable, as
                    // are 429 and 5xx; a 404 or 401, for example, is not, and a
                    // CancellationException never is.
                    int status = error instanceof HttpException
                            ? ((HttpException) error).code() : 0;
                    callback.failure(!(error instanceof CancellationException)
                            && (status == 0 || status == 429 || status >= 500));
                    // A 401 also requests a forced logout on the main thread, but only if this
                    // scope is still current, so an outdated response cannot log out a newer
                    // session.
                    if (status == 401) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (current()) {
                                EndpointManager.getInstance().invoke("wk_force_logout", token);
                            }
                        });
                    }
                })::dispose;
    }
}
