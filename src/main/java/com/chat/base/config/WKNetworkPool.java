/*
 * Chooses which backend node the app's HTTPS API calls and IM connection should use, by probing
 * the nodes of a NetworkDirectory and picking the fastest healthy one. An authorized initialize
 * call opens a 60-second window in which the fetched directory and candidate-pool nodes are used;
 * configureIndependent adds independent nodes that stay usable outside that window. Failed nodes
 * get a cooldown, and a generation counter, bumped on policy or connectivity changes, makes
 * in-flight selections, probes and tracked calls drop their results. The failedUntil map doubles
 * as the lock for shared selection state; API selection runs on the control executor, while IM
 * selection runs on imControl and reports back on the main thread.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.CFCandidatePool;
import com.chat.base.net.PrimaryNodeDns;
import com.lorvevan.wukongim.message.WssConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class WKNetworkPool {
    private static final WKNetworkPool INSTANCE = new WKNetworkPool();
    /**
     * Single-threaded, so the background selections queued by initialize and networkChanged run
     * one after another.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * Single-threaded queue for selectIM requests; a queued request that a newer one has
     * superseded answers null without probing.
     */
    private final ExecutorService imControl = Executors.newSingleThreadExecutor();
    /**
     * The first() helper uses probes for non-direct nodes and directProbes for direct ones;
     * pagesProbes is always passed to EndpointRace as its third pool.
     */
    private final ExecutorService pagesProbes = Executors.newFixedThreadPool(2); private final ExecutorService probes = Executors.newFixedThreadPool(3); private final ExecutorService directProbes = Executors.newFixedThreadPool(3);
    private final ExecutorService imDomainProbes = Executors.newFixedThreadPool(2); private final ExecutorService imDirectProbes = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps node keys to cooldowns, and its monitor also guards generation, active, fetchedAt,
     * selectedAt and the recovery timestamps, so changes to them happen together.
     */
    private final Map<String, Cooldown> failedUntil = new ConcurrentHashMap<>();
    /**
     * One client per node key, each carrying that node's DNS override; cleared only on
     * deauthorization.
     */
    private final Map<String, OkHttpClient> clients = new ConcurrentHashMap<>();
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Hosts are only added as directories load, and removed only by the reset on deauthorization.
     */
    private final Set<String> managedHosts = ConcurrentHashMap.newKeySet();
    private final ServiceNode deployment = ServiceNode.current();
    private volatile NetworkDirectory directory = NetworkDirectory.bootstrap(deployment);
    private final Object selectionLock = new Object();
    /**
     * Sockets of TCP probes that are still connecting, so deauthorization can close them and abort
     * the connect.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean enabled;
    private volatile boolean independent;
    private volatile boolean initialized;
    /**
     * Deadline on the elapsedRealtime clock; dynamic mode holds only while now is before it, and 0
     * turns it off.
     */
    private volatile long authorizationExpiresAt;
    /**
     * Operations capture this at start and discard their results if it has moved by the time they
     * commit.
     */
    private volatile long generation;
    private volatile NetworkDirectory.Node active;
    private volatile NetworkDirectory.Node imPending;
    /**
     * A value of 0 here or in selectedAt marks the state as stale and forces a refetch or
     * reselection.
     */
    private volatile long fetchedAt;
    private volatile long selectedAt;
    /**
     * These two throttle the probing of cooled-down nodes to at most one recovery attempt per 5
     * seconds for IM and for API.
     */
    private long imRecoveryAfter;
    private long apiRecoveryAfter;
    /**
     * Owner of the pending IM node; only a repeat request from the same owner counts that node as
     * failed.
     */
    private String imOwner = "";
    private final AtomicLong imRequestGeneration = new AtomicLong();
    private SharedPreferences prefs;
    private SharedPreferences independentPrefs;

    public static WKNetworkPool get() { return INSTANCE; }
    /**
     * Registers the bootstrap API hosts so manages() recognizes them before any directory is
     * loaded.
     */
    private WKNetworkPool() { rememberHosts(directory); }

    /**
     * Stores backupPolicy only when it is 0 or 1. Independent mode is on when authorized and the
     * stored switch is anything but "0", so a switch never stored ("unknown") counts as on.
     */
    public synchronized void configureIndependent(Context context, boolean authorized, Integer backupPolicy) {
        if (independentPrefs == null) independentPrefs = context.getApplicationContext().getSharedPreferences("independent_pages_policy", Context.MODE_PRIVATE);
        if (backupPolicy != null && (backupPolicy == 0 || backupPolicy == 1)) independentPrefs.edit().putString("backup_switch", String.valueOf(backupPolicy)).apply();
        boolean value = authorized && !"0".equals(independentPrefs.getString("backup_switch", "unknown"));
        if (value != independent) {
            independent = value;
            // Done under the lock so a selection already in progress sees the new generation and
            // throws instead of committing.
            synchronized (failedUntil) { generation++; active = null; imPending = null; fetchedAt = 0; selectedAt = 0; cancelCalls(); }
        }
        // WebSocket permission follows the independent flag, and the API hosts of the combined
        // directory view become managed.
        WssConnection.setPermitted(value); rememberHosts(directory());
    }

    /**
     * A false argument tears everything down; a true one extends the lease by 60 seconds, so
     * callers must renew within that time. Loading prefs, registering the callback and the first
     * selection happen only on the first authorized call.
     */
    public synchronized void initialize(Context context, boolean authorized) {
        enabled = authorized;
        if (!authorized) {
            authorizationExpiresAt = 0;
            synchronized (failedUntil) {
                // Full reset to the bootstrap directory; clearing clients also drops their DNS
                // overrides.
                generation++; active = null; imPending = null; fetchedAt = 0; selectedAt = 0; directory = NetworkDirectory.bootstrap(deployment); failedUntil.clear(); clients.clear(); managedHosts.clear(); rememberHosts(directory); cancelCalls();
                // Closing the sockets unblocks probes stuck in connect.
                for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {}
            }
            CFCandidatePool.get("changji").disable();
            return;
        }
        // Each call captures its own deadline, and the timer deauthorizes only if no later call
        // renewed it. Example: a call at 0 sets 60000 and a call at 30000 sets 90000, so the first
        // timer fires at 60000, sees a mismatch and does nothing.
        long expiresAt = authorizationExpiresAt = now() + 60_000L; main.postDelayed(() -> { if (authorizationExpiresAt == expiresAt) initialize(context, false); }, 60_000L);
        CFCandidatePool.get("changji").initialize(context);
        if (initialized) return;
        initialized = true;
        prefs = context.getApplicationContext().getSharedPreferences("network_directory", Context.MODE_PRIVATE);
        // The saved directory replaces the bootstrap one; if parsing fails, the bootstrap one
        // stays.
        try { directory = NetworkDirectory.parse(prefs.getString("directory", ""), deployment); rememberHosts(directory); } catch (RuntimeException ignored) {}
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { networkChanged(); }
            @Override public void onLost(Network network) { networkChanged(); }
        });
        // Warms up a selection; errors are ignored because callers select again when they need a
        // node.
        control.execute(() -> { try { select(false, Collections.emptySet()); } catch (IOException ignored) {} });
    }

    private void networkChanged() {
        if (!enabled()) return;
        // Failures seen on the old network do not apply to the new one, so cooldowns and recovery
        // throttles are cleared.
        synchronized (failedUntil) { generation++; selectedAt = 0; fetchedAt = 0; failedUntil.clear(); imRecoveryAfter = 0; apiRecoveryAfter = 0; }
        control.execute(() -> { try { select(false, Collections.emptySet()); } catch (IOException ignored) {} });
    }

    private void rememberHosts(NetworkDirectory source) { for (NetworkDirectory.Node node : source.api) managedHosts.add(node.host); }

    /**
     * True only for https URLs whose host came from some loaded directory, and only while a mode
     * is enabled.
     */
    public boolean manages(HttpUrl url) { return enabled() && "https".equals(url.scheme()) && managedHosts.contains(url.host()); }
    private List<NetworkDirectory.Node> cfNodes() {
        List<NetworkDirectory.Node> nodes = new ArrayList<>();
        if (!dynamicEnabled()) return nodes;
        for (CFCandidatePool.Candidate candidate : CFCandidatePool.get("changji").candidates()) nodes.add(new NetworkDirectory.Node("cf-" + candidate.ip.replace('.', '-') + "-" + (candidate.host.startsWith("api.") ? "vip" : "pages"), candidate.origin(), candidate.ip, candidate.host, 443, 900));
        return nodes;
    }
    public NetworkDirectory directory() {
        // Outside the dynamic window, only the bootstrap directory is used and the fetched
        // directory and candidates are ignored.
        NetworkDirectory base = dynamicEnabled() ? directory.addingApi(cfNodes()) : NetworkDirectory.bootstrap(deployment);
        return independent ? base.addingIndependent() : base;
    }
    private boolean dynamicEnabled() { return enabled && now() < authorizationExpiresAt; }
    public boolean enabled() { return dynamicEnabled() || independent; }
    /**
     * Returns null while disabled, even if an active node is still stored.
     */
    public NetworkDirectory.Node current() { return enabled() ? active : null; }

    public void failed(NetworkDirectory.Node node) {
        if (!enabled() || node == null) return;
        if (node.id.startsWith("cf-")) CFCandidatePool.get("changji").refreshAfterFailureAsync();
        // Independent WebSocket nodes cool down for 5 seconds and other nodes for the directory's
        // cooldownSeconds. The directory is marked for refetch, and if this was the active node,
        // the next select re-probes.
        synchronized (failedUntil) { failedUntil.put(node.key(), new Cooldown(now() + (node.independent() && node.websocket() ? 5_000L : directory.cooldownSeconds * 1000L))); fetchedAt = 0; if (active != null && active.key().equals(node.key())) selectedAt = 0; }
    }

    private boolean available(NetworkDirectory.Node node, Set<String> excluded) {
        // Outside the dynamic window, a node must appear in the fallback view's API or IM lists.
        if (!dynamicEnabled()) {
            NetworkDirectory fallback = directory();
            if (fallback.api.stream().noneMatch(candidate -> candidate.key().equals(node.key())) &&
                    fallback.im.stream().noneMatch(candidate -> candidate.key().equals(node.key()))) return false;
        }
        // A "cf-" node counts only while the candidate pool still lists it.
        if (node.id.startsWith("cf-") && cfNodes().stream().noneMatch(candidate -> candidate.key().equals(node.key()))) return false;
        Cooldown cooldown = failedUntil.get(node.key());
        return !excluded.contains(node.key()) && (cooldown == null || cooldown.until <= now());
    }

    public NetworkDirectory.Node select(boolean refresh, Set<String> excluded) throws IOException {
        // Serializes selections; a second caller waits and usually gets the freshly cached active
        // node.
        synchronized(selectionLock) { return selectLocked(refresh, excluded); }
    }

    private NetworkDirectory.Node selectLocked(boolean refresh, Set<String> excluded) throws IOException {
        if (!enabled()) throw new IOException("备用线路未开启");
        NetworkDirectory.Node current = active;
        // The cached node is reused while it is available and was selected within ttlSeconds.
        if (!refresh && current != null && available(current, excluded) && selectedAt > 0 && now() - selectedAt < directory.ttlSeconds * 1000L)
            return current;
        long startedGeneration = generation;
        // Refetches when forced, when the ttl has elapsed, or when no fetch has happened yet.
        if (dynamicEnabled() && (refresh || now() - fetchedAt >= directory.ttlSeconds * 1000L || fetchedAt == 0)) refreshDirectory();
        NetworkDirectory fallback = directory();
        List<Result> candidates = probeAutomatically(fallback.api, excluded, false, fallback.selectionTimeoutMs);
        synchronized (failedUntil) {
            // Re-checked after probing, because failures or exclusions may have been recorded in
            // the meantime.
            candidates.removeIf(item -> !available(item.node, excluded));
            NetworkDirectory.Node chosen = best(candidates, current);
            // A node chosen under an old generation is never installed; the caller must select
            // again.
            if (!enabled() || startedGeneration != generation) throw new IOException("网络已变化，请重新连接");
            if (chosen == null) throw new IOException("暂时没有可用线路，请稍后重试");
            active = chosen; selectedAt = now(); return chosen;
        }
    }

    /**
     * Picks the healthy result with the lowest ms, breaking ties by lower priority, but keeps the
     * current node if it is the same direct kind and at most 150 ms slower. Example: current at
     * 320 and fastest at 200 keeps current (320 <= 350); current at 400 switches.
     */
    private NetworkDirectory.Node best(List<Result> candidates, NetworkDirectory.Node current) {
        Result fastest = null, currentResult = null;
        for (Result item : candidates) {
            if (!item.healthy) continue;
            if (fastest == null || item.ms < fastest.ms || (item.ms == fastest.ms && item.node.priority < fastest.node.priority)) fastest = item;
            if (current != null && item.node.key().equals(current.key())) currentResult = item;
        }
        return currentResult != null && fastest != null && currentResult.node.direct() == fastest.node.direct() && currentResult.ms <= fastest.ms + 150 ? currentResult.node : fastest == null ? null : fastest.node;
    }

    private void refreshDirectory() {
        if (!dynamicEnabled()) return;
        long startedGeneration = generation;
        CFCandidatePool.get("changji").refreshAsync();
        // Fetch sources are the current API view plus any bootstrap API nodes not already there,
        // deduplicated by key, so the bootstrap nodes stay reachable even if the saved directory
        // drops them.
        List<NetworkDirectory.Node> nodes = new ArrayList<>(directory().api); Set<String> seen = new HashSet<>(); for (NetworkDirectory.Node node : nodes) seen.add(node.key()); for (NetworkDirectory.Node node : NetworkDirectory.bootstrap(deployment).api) if (seen.add(node.key())) nodes.add(node);
        String body = null;
        // Non-direct nodes are tried first; direct nodes are tried only if none of them returned a
        // body.
        for (boolean direct : new boolean[]{false, true}) {
            List<Callable<String>> calls = new ArrayList<>();
            // The body is parsed only to validate it; an invalid one returns null, so first()
            // keeps waiting for other nodes.
            for (NetworkDirectory.Node node : nodes) if (node.direct() == direct) calls.add(() -> { try { String value = read(node, "/v1/common/network-nodes", directory.probeTimeoutMs); NetworkDirectory.parse(value, deployment); return value; } catch (Exception error) { return null; } });
            body = first(calls, 3_500, direct);
            if (body != null) break;
        }
        synchronized (failedUntil) {
            if (!enabled() || startedGeneration != generation) return;
            if (body != null) {
                NetworkDirectory next = NetworkDirectory.parse(body, deployment);
                // Only a strictly newer version replaces the directory; fetchedAt still advances
                // either way.
                if (next.version > directory.version) {
                    directory = next; rememberHosts(next); if (prefs != null) prefs.edit().putString("directory", body).apply();
                    // An active node missing from the new directory is dropped, so the next select
                    // re-probes.
                    if (active != null && next.api.stream().noneMatch(node -> node.key().equals(active.key()))) active = null;
                }
            }
            // Set even when no body arrived, so retries wait a ttl unless a refresh is forced or
            // failed() resets this.
            fetchedAt = now();
        }
    }

    /**
     * Returns the first non-null result in completion order within maxMs; a timeout or an
     * exception from get ends the wait with null.
     */
    private <T> T first(List<Callable<T>> calls, int maxMs, boolean direct) {
        ExecutorCompletionService<T> completion = new ExecutorCompletionService<>(direct ? directProbes : probes);
        List<Future<T>> futures = new ArrayList<>(); for (Callable<T> callable : calls) futures.add(completion.submit(callable));
        long deadline = now() + maxMs;
        try {
            for (int i = 0; i < futures.size(); i++) {
                // Polls with the remaining time, clamped at 0 once the deadline has passed.
                Future<T> finished = completion.poll(Math.max(0, deadline - now()), TimeUnit.MILLISECONDS);
                if (finished == null) break;
                T value = finished.get(); if (value != null) return value;
            }
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        catch (Exception ignored) {}
        finally { for (Future<T> future : futures) future.cancel(true); }
        return null;
    }

    private List<Result> probeGroups(List<NetworkDirectory.Node> nodes, Set<String> excluded, boolean im, boolean includeUnhealthy, int groupMs) {
        // Healthy-only IM probing uses the concurrent fallback race; everything else uses measure
        // with the pool pair for its kind.
        return im && !includeUnhealthy ? EndpointRace.measureConcurrentFallback(nodes, node -> available(node, excluded), node -> probe(node, true), imDomainProbes, imDirectProbes, pagesProbes, groupMs) :
                EndpointRace.measure(nodes, node -> available(node, excluded), node -> probe(node, im),
                im ? imDomainProbes : probes, im ? imDirectProbes : directProbes, pagesProbes, groupMs, includeUnhealthy);
    }

    private List<Result> probeAutomatically(List<NetworkDirectory.Node> nodes, Set<String> excluded, boolean im, int totalMs) {
        long start = now();
        long attemptGeneration = generation;
        // Nodes still cooling down that may be re-probed once the recovery window has passed.
        Map<String, Cooldown> recovery = new HashMap<>();
        synchronized (failedUntil) {
            // Cooled-down nodes are gathered only once the throttle window for this kind has
            // passed.
            if (start >= (im ? imRecoveryAfter : apiRecoveryAfter)) for (NetworkDirectory.Node node : nodes) {
                Cooldown cooldown = failedUntil.get(node.key());
                if (!excluded.contains(node.key()) && cooldown != null && cooldown.until > start) recovery.put(node.key(), cooldown);
            }
        }
        if (im && !recovery.isEmpty()) {
            // The throttle is set before probing, so overlapping attempts do not probe the
            // recovering nodes again within 5 seconds.
            synchronized (failedUntil) { if (attemptGeneration != generation) return Collections.emptyList(); imRecoveryAfter = now() + 5_000L; }
            List<Result> found = EndpointRace.measureConcurrentFallback(nodes, node -> available(node, excluded) || (recovery.containsKey(node.key()) && !excluded.contains(node.key())),
                    node -> probe(node, true), imDomainProbes, imDirectProbes, pagesProbes, totalMs);
            synchronized (failedUntil) {
                found.removeIf(item -> {
                    if (generation != attemptGeneration || !item.healthy) return true;
                    Cooldown expired = recovery.get(item.node.key());
                    // The cooldown is removed only if it is still the same object, so a newer
                    // failure recorded during the probe is kept.
                    if (expired != null) failedUntil.remove(item.node.key(), expired);
                    return !available(item.node, excluded);
                });
            }
            return found;
        }
        // With recovery candidates, the budget is split: 3000 ms gives a 1500 ms first stage, and
        // the rest is left for recovery.
        int firstStageMs = recovery.isEmpty() ? totalMs : Math.max(1, totalMs / 2);
        long firstStageGeneration = attemptGeneration;
        List<Result> found = probeGroups(nodes, excluded, im, false, firstStageMs);
        // Recovery is skipped when the first stage found a usable node or when nothing is cooling
        // down.
        if (found.stream().anyMatch(item -> item.healthy && available(item.node, excluded)) || recovery.isEmpty()) return found;
        // Measured from the overall start, so a slow first stage shortens the recovery stage.
        int recoveryMs = (int) Math.max(0, totalMs - (now() - start));
        if (recoveryMs == 0) return found;
        synchronized (failedUntil) {
            if (firstStageGeneration != generation || now() < (im ? imRecoveryAfter : apiRecoveryAfter)) return found;
            if (im) imRecoveryAfter = now() + 5_000L; else apiRecoveryAfter = now() + 5_000L;
        }
        List<Result> recovered = EndpointRace.measure(nodes, node -> recovery.containsKey(node.key()) && !excluded.contains(node.key()),
                node -> probe(node, im), im ? imDomainProbes : probes, im ? imDirectProbes : directProbes, pagesProbes, recoveryMs, false);
        synchronized (failedUntil) {
            // A recovered node is added only if the generation is unchanged and its own cooldown
            // was the one removed.
            for (Result item : recovered) if (firstStageGeneration == generation && item.healthy && failedUntil.remove(item.node.key(), recovery.get(item.node.key())) &&
                    available(item.node, excluded)) found.add(item);
        }
        return found;
    }

    /**
     * IM WebSocket nodes are checked with WssConnection.probe, IM TCP nodes by a socket connect,
     * and API nodes through the probe endpoint. Any exception means unhealthy, and ms is the
     * elapsed time even on failure.
     */
    private Result probe(NetworkDirectory.Node node, boolean im) {
        long startedAt = now(); if (!enabled()) return new Result(node, false, 0);
        boolean healthyResult = false;
        try {
            if (im) {
                if (node.websocket()) {
                    healthyResult = WssConnection.probe(node.origin);
                } else {
                    try (Socket socket = new Socket()) {
                        // Registering under the lock after the enabled check means deauthorization
                        // either closes this socket or the probe has already returned.
                        synchronized (failedUntil) { if (!enabled()) return new Result(node, false, 0); sockets.add(socket); }
                        // Enabled is checked again because deauthorization may happen during the
                        // connect.
                        try { socket.connect(new InetSocketAddress(node.host, node.port), directory.probeTimeoutMs); healthyResult = enabled(); }
                        finally { sockets.remove(socket); }
                    }
                }
            } else {
                String nonce = UUID.randomUUID().toString();
                JSONObject body = JSON.parseObject(read(node, "/v1/common/network-probe?nonce=" + nonce, node.independent() ? 5_000 : directory.probeTimeoutMs));
                // The random nonce must come back unchanged, so a cached or unrelated response
                // fails the check.
                healthyResult = "changji".equals(body.getString("app")) && "ok".equals(body.getString("status")) && nonce.equals(body.getString("nonce"));
            }
        } catch (Exception ignored) {}
        return new Result(node, healthyResult, now() - startedAt);
    }

    private String read(NetworkDirectory.Node node, String path, int timeoutMs) throws IOException {
        long requestGeneration = generation;
        // The per-call timeout goes on a derived client, which shares the cached client's
        // connection pool.
        Call call = client(node).newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
                .newCall(new Request.Builder().url(node.origin + path).header("Cache-Control", "no-store").build());
        // Recorded under the generation read at entry; if it has already changed, the call is
        // cancelled at once and execute fails.
        track(call, requestGeneration);
        try (Response response = call.execute()) {
            // Rejects non-200 responses, a missing body, or a declared length above 64 KiB.
            if (response.code() != 200 || response.body() == null || response.body().contentLength() > 64 * 1024) throw new IOException("线路响应不可用");
            // Peeks one byte past the limit, so a body with no declared length that is too long
            // still fails the next check.
            String value = response.peekBody(64 * 1024 + 1).string();
            if (value.length() > 64 * 1024) throw new IOException("线路响应无效");
            return value;
        } finally { calls.remove(call); }
    }

    public OkHttpClient client(NetworkDirectory.Node node) {
        // Redirects and retries are off, so a request stays on this node. The node's host resolves
        // to connectIP when one is set, and every other host goes through PrimaryNodeDns.
        return clients.computeIfAbsent(node.key(), ignored -> new OkHttpClient.Builder()
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .connectTimeout(3, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS)
                .dns(host -> !node.connectIP.isEmpty() && node.host.equalsIgnoreCase(host) ? Collections.singletonList(InetAddress.getByName(node.connectIP)) : PrimaryNodeDns.INSTANCE.lookup(host)).build());
    }

    public long policyGeneration() {
        return generation;
    }

    public void track(Call call) { track(call, generation); }
    public void track(Call call, long requestGeneration) {
        synchronized (failedUntil) {
            // Cancels at once if disabled or stale; otherwise the call is added to the set that
            // cancelCalls cancels.
            if (!enabled() || generation != requestGeneration) call.cancel(); else calls.add(call);
        }
    }
    public void untrack(Call call) { calls.remove(call); }
    /**
     * Does not clear the set; entries leave through read's finally block or untrack.
     */
    public void cancelCalls() { for (Call call : calls) call.cancel(); }
    /**
     * Confirms the pending node, so the next selectIM does not count it as failed.
     */
    public void imConnected() { imPending = null; }
    /**
     * The callback always runs on the main thread, and receives null when the request is
     * superseded, stale, or nothing is usable.
     */
    public void selectIM(String owner, String fallbackHost, int fallbackPort, Consumer<NetworkDirectory.Node> callback) {
        long requestGeneration = imRequestGeneration.incrementAndGet();
        imControl.execute(() -> {
        if (requestGeneration != imRequestGeneration.get()) { main.post(() -> callback.accept(null)); return; }
        // When disabled, returns a legacy node built from the fallback host and port, with one
        // host name replaced by a fixed address, only if the deployment allows them.
        if (!enabled()) { main.post(() -> callback.accept(deployment.allowsIm(fallbackHost, fallbackPort) ? new NetworkDirectory.Node("legacy", "", "", "wss.chat-backend.example".equals(fallbackHost) ? "203.0.113.10" : fallbackHost, fallbackPort, 0) : null)); return; }
        NetworkDirectory.Node retired = imPending;
        imPending = null;
        // A pending node never confirmed through imConnected counts as failed when the same owner
        // asks again.
        if (retired != null && Objects.equals(imOwner, owner)) failed(retired);
        long startedGeneration = generation;
        List<NetworkDirectory.Node> tcp = new ArrayList<>();
        for (NetworkDirectory.Node node : directory().im) if (!node.websocket()) tcp.add(node);
        boolean steadyBackup = false;
        for (NetworkDirectory.Node node : directory().im) if (node.independent() && node.websocket() && available(node, Collections.emptySet()) && WssConnection.isPermitted()) { steadyBackup = true; break; }
        // A usable independent WebSocket backup shortens the TCP budget to 2500 ms instead of
        // 5500, both capped by selectionTimeoutMs.
        int total = Math.min(steadyBackup ? 2500 : 5500, directory.selectionTimeoutMs);
        List<Result> found = probeAutomatically(tcp, Collections.emptySet(), true, total);
        NetworkDirectory.Node chosen;
        synchronized (failedUntil) {
            found.removeIf(item -> !available(item.node, Collections.emptySet()));
            chosen = best(found, null);
            // The WebSocket backup is used only when no TCP node came back healthy and WebSockets
            // are permitted.
            if (chosen == null && WssConnection.isPermitted()) for (NetworkDirectory.Node fallback : directory().im) if (fallback.independent() && fallback.websocket() && available(fallback, Collections.emptySet())) { chosen = fallback; break; }
            if (!enabled() || startedGeneration != generation || requestGeneration != imRequestGeneration.get()) chosen = null;
        }
        NetworkDirectory.Node result = chosen;
        main.post(() -> {
            // Checked again on the main thread, since the policy or request may have changed
            // between post and run.
            NetworkDirectory.Node accepted = enabled() && startedGeneration == generation && requestGeneration == imRequestGeneration.get() ? result : null;
            if (accepted != null && accepted.websocket() && !WssConnection.isPermitted()) accepted = null;
            if (accepted != null) { imOwner = owner; imPending = accepted; }
            callback.accept(accepted);
        });
        });
    }
    /**
     * Elapsed-realtime is monotonic, so wall-clock changes cannot distort deadlines, ttl checks or
     * cooldowns.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Each cooldown is its own object, so remove(key, cooldown) removes only the exact entry that
     * was captured.
     */
    private static final class Cooldown { final long until; Cooldown(long until) { this.until = until; } }
    public static final class Result extends EndpointRace.Measurement {
        Result(NetworkDirectory.Node node, boolean healthy, long ms) { super(node, healthy, ms); }
    }
}
