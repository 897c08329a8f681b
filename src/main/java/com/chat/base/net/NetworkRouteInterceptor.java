/*
 * Routes business requests across a pool of nodes with failover. intercept first applies the
 * teen-mode and agreement gates, canonicalizes the URL for the current service node, and wraps
 * write bodies as one-shot. It rejects stale scopes and origins the node blocks or does not allow.
 * URLs the WKNetworkPool manages are sent to a selected node per attempt, with a session snapshot
 * rechecked between steps and a poller cancelling the routed call when the caller or session goes
 * away. The returned body is wrapped so cleanup happens when it ends, fails or is closed.
 */
package com.chat.base.net;

import com.chat.base.config.NetworkDirectory;
import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKNetworkPool;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.lorvevan.wukongim.TeenNetworkPolicy;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public final class NetworkRouteInterceptor implements Interceptor {
    /**
     * One shared thread runs every routed call's cancellation poll, so the polls of concurrent
     * calls execute one after another.
     */
    private static final ScheduledExecutorService CANCELLATION = Executors.newSingleThreadScheduledExecutor();

    /**
     * Marker tag for a write that must not be resent. Such a request is never replayed and, below,
     * gets capped timeouts with OkHttp's connection retry and redirects turned off.
     */
    public interface NoReplayWrite {
    }

    /**
     * GET and HEAD are always replayable; other methods only if request headers were never
     * started. For example, POST with bytesSent false gives true, and with true gives false.
     */
    public static boolean canReplay(String method, boolean bytesSent) {
        return ("GET".equals(method) || "HEAD".equals(method) || !bytesSent);
    }

    /**
     * Makes write bodies report isOneShot, so OkHttp's own retry and redirect handling does not
     * transmit them twice. A write with no body gets an empty body with no media type so it is
     * wrapped too. Bodies that are already one-shot pass through unchanged.
     */
    public static Request noReplayBody(Request request) {
        if ("GET".equals(request.method()) || "HEAD".equals(request.method())) return request;
        RequestBody source = request.body();
        if (source != null && source.isOneShot()) return request;
        RequestBody original = source == null ? RequestBody.create(new byte[0], null) : source;
        RequestBody guarded = new RequestBody() {
            @Override
            public MediaType contentType() {
                return original.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return original.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                original.writeTo(sink);
            }

            @Override
            public boolean isDuplex() {
                return original.isDuplex();
            }

            @Override
            public boolean isOneShot() {
                return true;
            }
        };
        return request.newBuilder().method(request.method(), guarded).build();
    }

    /**
     * A NoReplayWrite-tagged write is never replayable, even if nothing was sent; untagged
     * requests and GET/HEAD fall back to the method and bytesSent rule.
     */
    public static boolean canReplay(Request request, boolean bytesSent) {
        return (request.tag(NoReplayWrite.class) == null ||
                "GET".equals(request.method()) || "HEAD".equals(request.method())) &&
                canReplay(request.method(), bytesSent);
    }

    /**
     * Optional tag tying a request to a caller-defined scope; scopeCurrent treats an untagged
     * request as current.
     */
    public interface RequestScope {
        boolean current();
    }

    private static boolean scopeCurrent(Request request) {
        RequestScope scope = request.tag(RequestScope.class);
        return scope == null || scope.current();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (TeenNetworkPolicy.isRestricted()) {
            throw new IOException("青少年模式下在线功能已停用");
        }
        WKNetworkPool pool = WKNetworkPool.get();
        if (WKSharedPreferencesUtil.getInstance().getBoolean("show_agreement_dialog_v3_20261101")) {
            throw new IOException("请先阅读并同意隐私政策");
        }
        // Canonicalizing first means the checks below and the pool's manages lookup all see the
        // canonical URL.
        Request original = noReplayBody(chain.request().newBuilder()
                .url(ServiceNode.current().canonicalBusinessUrl(chain.request().url().toString()))
                .build());
        if (!scopeCurrent(original)) throw new IOException("请求账号已变化");
        if (ServiceNode.current().blocksBusinessUrl(original.url().toString())) {
            throw new IOException("该地址不属于当前服务节点");
        }
        if (!ServiceNode.current().allowsApi(original.url().scheme() + "://" + original.url()
                .host() + ":" + original.url().port(), "")) {
            throw new IOException("当前生产入口只允许已配置的业务接口");
        }
        // Requests the pool does not manage proceed once, without failover, a session snapshot or
        // a cancellation poll.
        if (!pool.manages(original.url())) return chain.proceed(original);
        WKConfig config = WKConfig.getInstance();
        final String token;
        final String uid;
        final long generation;
        // Token, uid and generation are read together while holding the config's monitor. Every
        // later check compares against this snapshot, so a logout or re-login during the request
        // aborts it.
        synchronized (config) {
            token = config.getToken();
            uid = config.getUid();
            generation = config.getSessionGeneration();
        }
        Set<String> attempted = new HashSet<>();
        // maxSwitches counts switches, so up to maxSwitches + 1 attempts run. For example, 2 gives
        // attempts 0, 1 and 2.
        int switches = pool.directory().maxSwitches;
        for (int attempt = 0; attempt <= switches; attempt++) {
            checkSession(chain, token, uid, generation);
            long policyGeneration = pool.policyGeneration();
            // The flag is true only on attempt 1, the first switch; attempted passes the keys of
            // nodes already tried.
            NetworkDirectory.Node node = pool.select(attempt == 1, attempted);
            // Checked again after selection, so a session change during select aborts before
            // anything is sent.
            checkSession(chain, token, uid, generation);
            attempted.add(node.key());
            HttpUrl target = HttpUrl.get(node.origin);
            // Only scheme, host and port change; path, query and the other headers stay. Host is
            // removed so OkHttp sets it for the new target.
            Request routed = original.newBuilder()
                    .removeHeader("Host")
                    .url(original.url().newBuilder()
                            .scheme(target.scheme())
                            .host(target.host())
                            .port(target.port())
                            .build())
                    .build();
            AtomicBoolean bytesSent = new AtomicBoolean();
            AtomicReference<String> socketPeer = new AtomicReference<>("");
            OkHttpClient client = pool.client(node);
            if (routed.tag(NoReplayWrite.class) != null) {
                // A chain timeout of 0 means none and yields 12000 ms; otherwise it is capped at
                // 12 s with a 1 ms floor. For example, 30 s gives 12000 ms and 5 s gives 5000 ms,
                // and connectMs is the client's connect timeout limited to that value.
                long chainTimeout = chain.call().timeout().timeoutNanos();
                long callTimeoutMs = chainTimeout > 0 ? Math.max(1,
                        Math.min(12_000, TimeUnit.NANOSECONDS.toMillis(chainTimeout))) : 12_000;
                long connectMs = client.connectTimeoutMillis() > 0
                        ? Math.min(client.connectTimeoutMillis(), callTimeoutMs) : callTimeoutMs;
                client = client.newBuilder()
                        .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                        .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
                        .readTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                        .writeTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                        .retryOnConnectionFailure(false)
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .build();
            }
            // The listener records whether request headers began, which decides replay in the
            // catch below, and the socket's peer address, which is passed to the response audit.
            Call routeCall = client.newBuilder()
                    .eventListener(new EventListener() {
                        @Override
                        public void requestHeadersStart(Call call) {
                            bytesSent.set(true);
                        }

                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            socketPeer.set(connection.socket().getInetAddress().getHostAddress());
                        }
                    })
                    .build()
                    .newCall(routed);
            // Tracked under the policy generation read before select. Untrack happens once, either
            // in finally or when the wrapped body finishes.
            pool.track(routeCall, policyGeneration);
            // Cancel the routed call as soon as the caller or the session it belongs to goes away.
            ScheduledFuture<?> guard = CANCELLATION.scheduleAtFixedRate(() -> {
                if (chain.call().isCanceled() || !scopeCurrent(original) ||
                        generation != WKConfig.getInstance().getSessionGeneration() ||
                        !Objects.equals(token, WKConfig.getInstance().getToken()) ||
                        !Objects.equals(uid, WKConfig.getInstance().getUid()))
                    routeCall.cancel();
            }, 0, 100, TimeUnit.MILLISECONDS);
            // Set once the returned body takes over cancelling the guard and untracking the call.
            boolean cleanupTransferred = false;
            try {
                Response response = routeCall.execute();
                try {
                    // A session change during execution discards the response. It is closed, and
                    // the rethrown exception reaches the outer catch, whose own checkSession call
                    // fails for the changed session.
                    checkSession(chain, token, uid, generation);
                } catch (IOException e) {
                    response.close();
                    throw e;
                }
                CFCandidatePool.get("changji").auditBusinessResponse(node, routed, response, socketPeer.get());
                // Gateway errors mark the node failed, but only GET or HEAD with attempts left
                // move on to another node. Other methods, or the last attempt, return the 5xx
                // response to the caller.
                if (response.code() == 502 || response.code() == 503 || response.code() == 504) {
                    pool.failed(node);
                    if (("GET".equals(routed.method()) || "HEAD".equals(routed.method())) && attempt < switches) {
                        response.close();
                        continue;
                    }
                }
                // With no body there is nothing to hand cleanup to, so finally releases the guard
                // and the tracking at once.
                if (response.body() == null) {
                    return response;
                }
                ResponseBody body = response.body();
                BufferedSource delegate = body.source();
                // finish runs at most once, on end of stream (-1), a read error, or close,
                // whichever comes first. Until then the cancellation poll keeps watching the
                // session while the caller reads.
                BufferedSource source = Okio.buffer(new ForwardingSource(delegate) {
                    private boolean done;

                    private void finish() {
                        if (!done) {
                            done = true;
                            guard.cancel(false);
                            pool.untrack(routeCall);
                        }
                    }

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        try {
                            long read = super.read(sink, byteCount);
                            if (read == -1) finish();
                            return read;
                        } catch (IOException e) {
                            finish();
                            throw e;
                        }
                    }

                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            finish();
                        }
                    }
                });
                // The replacement body hands out the wrapped source, so the caller's reads and
                // close go through finish; content type and length come from the original body.
                Response.Builder builder = response.newBuilder().body(new ResponseBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override
                    public long contentLength() {
                        return body.contentLength();
                    }

                    @Override
                    public BufferedSource source() {
                        return source;
                    }
                });
                // Set only after the wrapper exists, so an exception before this point still lets
                // finally do the cleanup.
                cleanupTransferred = true;
                return builder.build();

            } catch (IOException e) {
                // After a session change, any failure ends the request here instead of failing
                // over.
                checkSession(chain, token, uid, generation);
                pool.failed(node);
                // The last attempt, or a write whose headers already started, ends with a generic
                // message; otherwise the loop tries the next node. For example, a POST that failed
                // after bytesSent became true is not resent.
                if (attempt == switches || !canReplay(routed, bytesSent.get()))
                    throw new IOException("连接暂时不可用，请重新检测线路后重试");
            } finally {
                if (!cleanupTransferred) {
                    guard.cancel(false);
                    pool.untrack(routeCall);
                }
            }
        }
        // Reached only if maxSwitches is negative and the loop never runs. On the last attempt the
        // 5xx branch does not continue and the catch throws.
        throw new IOException("暂时没有可用线路，请重新检测");
    }

    private static void checkSession(Chain chain, String token, String uid, long generation)
            throws IOException {
        // Routes that PreloginRoutePolicy allows for this method and path may continue while
        // logging out; every other check still applies to them.
        boolean logoutRecovery = PreloginRoutePolicy.allows(chain.request().method(), chain.request().url().encodedPath());
        if (chain.call().isCanceled() || !scopeCurrent(chain.request()) ||
                generation != WKConfig.getInstance().getSessionGeneration() ||
                (!logoutRecovery && WKConfig.getInstance().isLoggingOut()) ||
                !Objects.equals(token, WKConfig.getInstance().getToken()) ||
                !Objects.equals(uid, WKConfig.getInstance().getUid())) {
            throw new IOException("请求已取消");
        }
    }
}
