/*
 * Keeps, for each project, a pool of signed edge address candidates and picks a working one. It
 * fetches signed pool documents from discovery hosts through pinned addresses and checks their
 * Ed25519 signatures and payload policy. It merges them with the stored pool, saves the result in
 * SharedPreferences, and probes candidates to find the fastest. initialize loads the cached pool
 * and starts a background refresh; fastest waits briefly for that refresh before racing probes.
 * The enabled flag and the generation counter are shared by all work: disable bumps generation,
 * clears state and cancels tracked calls, so any work started before it returns null or a disabled
 * row instead of publishing.
 */
package com.chat.base.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.chat.base.config.NetworkDirectory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CFCandidatePool {
    public static final String CONFIG_HOST = "primary-directory.example";
    public static final String CONFIG_FALLBACK_HOST = "secondary-directory.example";
    /**
     * Each address in a discovery batch is tried against every host in this array, so one address
     * costs two requests.
     */
    private static final String[] DISCOVERY_HOSTS = {CONFIG_HOST, CONFIG_FALLBACK_HOST};
    private static final String STAGING_KEY = "brVtQbD4C635qwc1OswwKyg7Wz9gGrt9XDju4JQnHQU=";
    private static final String CN_KEY = "GQ7COy5RZVeLyawl2qU1+CeUsMEfTeI4f33BxMljhkA=";
    /**
     * Fallback addresses appended during a full discovery after the remembered and cached ones;
     * unlike those, they are added without an allowedIP check.
     */
    private static final String[] SEEDS = {"104.26.8.81", "162.159.82.230", "172.64.148.164", "104.17.26.168", "172.66.0.48", "104.26.11.188"};
    /**
     * CIDR blocks read by allowedIP; every remembered address and every signed candidate IP must
     * fall inside one of them.
     */
    private static final String[] RANGES = {"103.21.244.0/22", "103.22.200.0/22", "103.31.4.0/22", "104.16.0.0/13", "104.24.0.0/14", "108.162.192.0/18", "131.0.72.0/22", "141.101.64.0/18", "162.158.0.0/15", "172.64.0.0/13", "173.245.48.0/20", "188.114.96.0/20", "190.93.240.0/20", "197.234.240.0/22", "198.41.128.0/17"};
    /**
     * One pool per project name, created lazily by get.
     */
    private static final Map<String, CFCandidatePool> INSTANCES = new ConcurrentHashMap<>();
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    /**
     * Shared by discovery requests and latency probes, so at most four such requests run at once
     * across both.
     */
    private static final ExecutorService PROBES = Executors.newFixedThreadPool(4);
    private final String project;
    private SharedPreferences prefs;
    private volatile boolean enabled;
    private volatile boolean auditEnabled;
    /**
     * Captured by background work and compared again before publishing; a change means disable or
     * a re-enable happened and the result must be dropped.
     */
    private volatile long generation;
    private volatile List<Candidate> candidates = Collections.emptyList();
    /**
     * Candidate key mapped to the epoch millisecond until which fastest skips that candidate.
     */
    private final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * Calls in flight, registered by track and cancelled by disable.
     */
    private final Set<Call> activeCalls = ConcurrentHashMap.newKeySet();
    /**
     * Completion time of the last refresh in the current generation; zero lets the next
     * requestRefresh run at once. Guarded by the instance monitor, like refreshing.
     */
    private long fetchedAt;
    private boolean refreshing;
    private volatile Candidate selected;

    public static CFCandidatePool get(String project) {
        // The constructor throws IllegalArgumentException for any project other than the two
        // accepted names, so get throws too and stores nothing.
        return INSTANCES.computeIfAbsent(project, CFCandidatePool::new);
    }

    private CFCandidatePool(String project) {
        if (!project.equals("changji") && !project.equals("dream")) throw new IllegalArgumentException("project");
        this.project = project;
    }

    /**
     * On the first call it opens the preferences, loads the cached pool and refreshes. Later calls
     * only request a refresh, which still obeys the throttle in requestRefresh. Re-enabling after
     * disable bumps generation again.
     */
    public synchronized void initialize(Context context) {
        if (!enabled) {
            enabled = true;
            generation++;
        }
        if (prefs != null) {
            refreshAsync();
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Audit logging is on only for one exact package and build; if the lookup fails, it
            // stays off.
            auditEnabled = "com.changji.im".equals(context.getPackageName()) && info.versionCode == 72 && "1.0.23".equals(info.versionName);
        } catch (Exception ignored) {
        }
        prefs = context.getApplicationContext().getSharedPreferences("cf_candidates_staging_" + project, Context.MODE_PRIVATE);
        try {
            // The stored pool is checked again against the current time, so expired or invalid
            // signatures throw here and leave the list empty.
            candidates = validate(prefs.getString("signed_pool", ""), project, System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        if (auditEnabled) emit(auditRow("cache_loaded", "candidate_count", candidates().size(), "persisted_sha256", digest(prefs.getString("signed_pool", "")), "last_config_ip", prefs.getString("last_config_ip", "")));
        refreshAsync();
    }

    /**
     * Resetting fetchedAt and refreshing lets the next initialize refresh at once; the failed map
     * is kept across disable.
     */
    public synchronized void disable() {
        enabled = false;
        generation++;
        refreshing = false;
        fetchedAt = 0;
        candidates = Collections.emptyList();
        selected = null;
        for (Call call : activeCalls) call.cancel();
    }

    // Registers a call so disable() can cancel it; rejects calls from a stale generation.
    private synchronized void track(Call call, long expectedGeneration) throws IOException {
        // This runs under the same monitor as disable, so a call is either cancelled here or
        // already in activeCalls when disable walks the set.
        if (!enabled || generation != expectedGeneration) {
            call.cancel();
            throw new IOException("备用线路已关闭");
        }
        activeCalls.add(call);
    }

    /**
     * Expired entries are filtered on every call against the current clock, and a new list is
     * returned each time.
     */
    public List<Candidate> candidates() {
        if (!enabled) return Collections.emptyList();
        List<Candidate> result = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate.expires > System.currentTimeMillis()) result.add(candidate);
        }
        return result;
    }

    public Candidate selected() {
        Candidate current = selected;
        // An expired selection is hidden but not cleared; it stays stored until replaced.
        return !enabled || current == null || current.expires <= System.currentTimeMillis() ? null : current;
    }

    public synchronized void selected(Candidate candidate) {
        if (enabled) selected = candidate;
    }

    /**
     * The current selection is blocked for 60 s: if it fails at time t, fastest skips it until t +
     * 60000.
     */
    public void failSelected() {
        Candidate current = selected;
        if (current != null) failed.put(current.key(), System.currentTimeMillis() + 60000);
        selected = null;
    }

    public void refreshAsync() {
        requestRefresh(false);
    }

    public void refreshAfterFailureAsync() {
        requestRefresh(true);
    }

    private synchronized void requestRefresh(boolean failure) {
        // A failure allows another refresh after 30 s, otherwise after 300 s; fetchedAt of zero
        // skips the wait.
        long interval = failure ? 30000 : 300000;
        // The refreshing flag stops a second refresh from starting while one is still running.
        if (!enabled || refreshing || fetchedAt > 0 && System.currentTimeMillis() - fetchedAt < interval) return;
        refreshing = true;
        long observed = generation;
        IO.execute(() -> {
            try {
                // Background refreshes always run a full discovery, not the fast startup mode.
                refresh(false, observed);
            } finally {
                synchronized (CFCandidatePool.this) {
                    // After a disable, the reset state belongs to the newer generation and is left
                    // alone. In the same generation, fetchedAt is set even when discovery failed,
                    // so retries still wait out the interval.
                    if (generation == observed) {
                        refreshing = false;
                        fetchedAt = System.currentTimeMillis();
                    }
                }
            }
        });
    }

    /**
     * Builds the ordered list of addresses: last working address, remembered comma-separated
     * addresses, cached candidate IPs, seeds, then the empty string, which client resolves through
     * system DNS. The last three groups are skipped in fast startup. The LinkedHashSet keeps the
     * first position of each duplicate and drops malformed or out-of-range values.
     */
    static LinkedHashSet<String> discoveryAddresses(String lastWorkingConfigIP, String rememberedConfigIPs, List<Candidate> cachedCandidates, boolean fastStartup) {
        LinkedHashSet<String> addresses = new LinkedHashSet<>();
        if (allowedIP(lastWorkingConfigIP)) addresses.add(lastWorkingConfigIP);
        for (String value : rememberedConfigIPs.split(",")) {
            if (allowedIP(value)) addresses.add(value);
        }
        if (!fastStartup) for (Candidate candidate : cachedCandidates) {
            if (allowedIP(candidate.ip)) addresses.add(candidate.ip);
        }
        if (!fastStartup) {
            Collections.addAll(addresses, SEEDS);
            addresses.add("");
        }
        return addresses;
    }

    /**
     * Fields alternate key and value; an odd count throws. Rows list event and at_ms first, then
     * the fields in the given order.
     */
    private static JSONObject auditRow(String event, Object... fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("event", event);
        values.put("at_ms", System.currentTimeMillis());
        for (int index = 0; index < fields.length; index += 2) values.put((String) fields[index], fields[index + 1]);
        return new JSONObject(values);
    }

    private void emit(JSONObject row) {
        if (auditEnabled) Log.i("CFDiscoveryAudit", row.toString());
    }

    /**
     * Returns the lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static final class ConfigResponse {
        final String body;
        final String ip;
        final String peer;
        final boolean tls;
        final String host;

        ConfigResponse(String body, String ip, String peer, boolean tls, String host) {
            this.body = body;
            this.ip = ip;
            this.peer = peer;
            this.tls = tls;
            this.host = host;
        }
    }

    /**
     * The client pins hostname to ip with 2.4 s timeouts, and the listener records the address the
     * socket really connected to. The nonce is the discovery run ID.
     */
    private ConfigResponse readConfiguration(String hostname, String ip, String nonce, boolean requireAddress, long requestGeneration) throws IOException {
        AtomicReference<String> socketPeer = new AtomicReference<>("");
        OkHttpClient target = client(hostname, ip, 2400).newBuilder().eventListener(new EventListener() {
            @Override
            public void connectionAcquired(Call call, Connection connection) {
                socketPeer.set(connection.socket().getInetAddress().getHostAddress());
            }
        }).build();
        Call call = target.newCall(new Request.Builder().url("https://" + hostname + "/v1/cf-candidates/" + project + "?nonce=" + nonce).header("Cache-Control", "no-store").header("User-Agent", "Business-CF-Candidate-Client/1.0").build());
        track(call, requestGeneration);
        try (Response response = call.execute()) {
            // contentLength is -1 when unknown, which passes this check; the peek of at most
            // 200001 bytes below catches bodies that are too large.
            if (response.code() != 200 || response.body() == null || response.body().contentLength() > 200000) throw new IOException("configuration status");
            byte[] data = response.peekBody(200001).bytes();
            if (data.length > 200000) throw new IOException("configuration size");
            // A null handshake means no TLS session. In fast startup, the socket peer must also
            // equal the requested address.
            if (response.handshake() == null || requireAddress && !ip.equals(socketPeer.get())) throw new IOException("configuration transport identity");
            return new ConfigResponse(new String(data, StandardCharsets.UTF_8), ip, socketPeer.get(), true, hostname);
        } finally {
            activeCalls.remove(call);
        }
    }

    private JSONObject refresh(boolean fastStartup, long requestGeneration) {
        if (!enabled || generation != requestGeneration) return auditRow("discovery_disabled");
        String runID = UUID.randomUUID().toString();
        String beforePool = prefs == null ? "" : prefs.getString("signed_pool", "");
        String selected = prefs == null ? "" : prefs.getString("last_config_ip", "");
        String remembered = prefs == null ? "" : prefs.getString("discovery_ips", "");
        List<String> addresses = new ArrayList<>(discoveryAddresses(selected, remembered, candidates(), fastStartup));
        // The direct-DNS entry is removed before the cap and added back afterwards. With twelve
        // addresses, the first eight are kept and the empty string makes nine, probed in three
        // batches.
        addresses.remove("");
        if (addresses.size() > 8) addresses = new ArrayList<>(addresses.subList(0, 8));
        if (!fastStartup) addresses.add("");
        emit(auditRow("discovery_started", "run", runID, "cached_only", fastStartup, "attempt_count", addresses.size(), "before_sha256", digest(beforePool)));
        // The whole discovery, across all batches, is bounded by 12 seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
        int index = 0;
        // Probe addresses in batches of three, each against every discovery host.
        while (enabled && generation == requestGeneration && index < addresses.size() && System.nanoTime() < deadline) {
            CompletionService<ConfigResponse> completion = new ExecutorCompletionService<>(PROBES);
            List<Future<ConfigResponse>> group = new ArrayList<>();
            // Each batch takes up to three addresses, with one probe per discovery host, so up to
            // six requests.
            for (int item = index; item < Math.min(index + 3, addresses.size()); item++) {
                String address = addresses.get(item);
                for (String host : DISCOVERY_HOSTS) {
                    group.add(completion.submit(() -> {
                        try {
                            ConfigResponse response = readConfiguration(host, address, runID, fastStartup, requestGeneration);
                            validate(response.body, project, System.currentTimeMillis());
                            return response;
                        } catch (Exception error) {
                            return null;
                        }
                    }));
                }
            }
            try {
                for (int item = 0; item < group.size(); item++) {
                    // Each wait is at most 3 s and never past the deadline; Math.max keeps the
                    // timeout positive once the deadline has passed.
                    Future<ConfigResponse> future = completion.poll(Math.max(1, Math.min(TimeUnit.SECONDS.toNanos(3), deadline - System.nanoTime())), TimeUnit.NANOSECONDS);
                    // A timeout abandons the rest of this batch and moves on to the next three
                    // addresses.
                    if (future == null) break;
                    ConfigResponse response = future.get();
                    if (response == null) continue;
                    JSONObject json = new JSONObject(response.body);
                    // Merging keeps a source that the response lacks but the stored pool has, and
                    // keeps the newer envelope where both have one.
                    JSONObject merged = mergeSources(json, prefs == null ? "" : prefs.getString("signed_pool", ""));
                    List<Candidate> validated = validate(merged.toString(), project, System.currentTimeMillis());
                    synchronized (this) {
                        // Checked again under the monitor so that a disable between validation and
                        // commit drops the result.
                        if (!enabled || generation != requestGeneration) return auditRow("discovery_disabled");
                        boolean committed = false;
                        if (prefs != null) {
                            LinkedHashSet<String> ips = new LinkedHashSet<>();
                            for (Candidate candidate : validated) ips.add(candidate.ip);
                            // The candidate IPs become discovery_ips, which later runs try as
                            // remembered addresses.
                            SharedPreferences.Editor editor = prefs.edit().putString("signed_pool", merged.toString()).putString("last_config_ip", response.ip).putString("discovery_ips", TextUtils.join(",", ips));
                            // Fast startup writes synchronously so disk_commit can report the
                            // outcome; otherwise the write is asynchronous and reported as false.
                            if (fastStartup) committed = editor.commit();
                            else editor.apply();
                        }
                        candidates = Collections.unmodifiableList(validated);
                        JSONArray versions = new JSONArray();
                        // Lists the source, generation time and expiry of each accepted envelope
                        // for the audit row.
                        for (int position = 0; position < merged.getJSONArray("signedSourcePools").length(); position++) {
                            JSONObject source = merged.getJSONArray("signedSourcePools").getJSONObject(position);
                            JSONObject value = payload(source.getJSONObject("envelope"));
                            versions.put(auditRow("source", "measurement_source", value.getString("measurementSource"), "generated_at", value.getString("generatedAt"), "expires_at", value.getString("expiresAt")));
                        }
                        JSONObject row = auditRow("discovery_verified", "run", runID, "cached_only", fastStartup, "config_host", response.host, "attempt_ip", response.ip, "socket_peer", response.peer, "tls_verified", response.tls, "signature_verified", true, "candidate_count", validated.size(), "response_sha256", digest(response.body), "before_sha256", digest(beforePool), "accepted_sha256", digest(merged.toString()), "persisted_sha256", digest(prefs == null ? "" : prefs.getString("signed_pool", "")), "disk_commit", committed, "versions", versions);
                        emit(row);
                        return row;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Cancelling with interruption stops probes still running in this batch; finished
                // ones are unaffected.
                for (Future<ConfigResponse> future : group) future.cancel(true);
            }
            index += 3;
        }
        // Reached when every batch has failed, the deadline has passed or the pool was disabled
        // between batches.
        JSONObject row = auditRow("discovery_failed", "run", runID, "cached_only", fastStartup, "attempt_count", addresses.size(), "before_sha256", digest(beforePool), "after_sha256", digest(prefs == null ? "" : prefs.getString("signed_pool", "")));
        emit(row);
        return row;
    }

    public void auditBusinessResponse(NetworkDirectory.Node node, Request request, Response response, String socketPeer) {
        // Only nodes whose ID starts with "cf-" are audited. Paths reduce to v1/<known segment> or
        // "other", and the headers are recorded only as present or absent.
        if (!auditEnabled || !node.id.startsWith("cf-")) return;
        List<String> segments = request.url().pathSegments();
        String family = segments.size() > 1 && segments.get(0).equals("v1") && Arrays.asList("users", "user", "groups", "group", "common", "moments", "collections", "favorites", "message", "messages").contains(segments.get(1)) ? "v1/" + segments.get(1) : "other";
        emit(auditRow("business_response", "method", request.method(), "path_family", family, "node_id", node.id, "host", node.host, "attempt_ip", node.connectIP, "socket_peer", socketPeer, "http_status", response.code(), "tls_verified", response.handshake() != null, "authenticated_headers_present", request.header("token") != null && request.header("uid") != null));
    }

    // Keeps the newest verified envelope per measurement source from the stored and the fetched pool.
    private JSONObject mergeSources(JSONObject response, String current) throws Exception {
        // The stored pool is read first and the response second. A later envelope replaces one
        // only if its generatedAt is strictly newer, so on a tie the stored one is kept. An entry
        // that fails verification ends the loop for that document via the catch, but keeps entries
        // already accepted.
        Map<String, JSONObject> accepted = new LinkedHashMap<>();
        for (String source : new String[]{current, response.toString()}) {
            try {
                JSONArray entries = new JSONObject(source).getJSONArray("signedSourcePools");
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject entry = entries.getJSONObject(index);
                    JSONObject envelope = entry.getJSONObject("envelope");
                    JSONObject value = verifiedPayload(envelope, project, System.currentTimeMillis());
                    if (!entry.getString("source").equals(value.getString("measurementSource"))) throw new IOException("source wrapper");
                    JSONObject previous = accepted.get(value.getString("measurementSource"));
                    if (previous == null || timestamp(value.getString("generatedAt")) > timestamp(payload(previous).getString("generatedAt"))) accepted.put(value.getString("measurementSource"), envelope);
                }
            } catch (Exception ignored) {
            }
        }
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : accepted.entrySet()) entries.put(new JSONObject().put("source", entry.getKey()).put("envelope", entry.getValue()));
        return new JSONObject().put("schema", 2).put("signedSourcePools", entries);
    }

    /**
     * Decodes without checking the signature; every caller here passes an envelope that already
     * passed verifiedPayload.
     */
    private static JSONObject payload(JSONObject envelope) throws Exception {
        return new JSONObject(new String(Base64.decode(envelope.getString("payloadBase64"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    public static List<Candidate> validate(String body, String project, long now) throws Exception {
        // Accepts schema 2 with one or two sources, each verified and each with a distinct
        // measurementSource. Every candidate takes the expiry of its source, and candidates are
        // merged by host|ip, keeping the later expiry. If source A lists a pair expiring in 1 h
        // and source B the same pair expiring in 2 h, one entry with the 2 h expiry remains.
        if (body == null || body.length() > 200000) throw new IOException("pool size");
        JSONObject root = new JSONObject(body);
        JSONArray sources = root.getJSONArray("signedSourcePools");
        if (root.getInt("schema") != 2 || sources.length() < 1 || sources.length() > 2) throw new IOException("pool schema");
        Set<String> measurementSources = new HashSet<>();
        Map<String, Candidate> merged = new LinkedHashMap<>();
        for (int sourceIndex = 0; sourceIndex < sources.length(); sourceIndex++) {
            JSONObject wrapper = sources.getJSONObject(sourceIndex);
            JSONObject object = verifiedPayload(wrapper.getJSONObject("envelope"), project, now);
            if (!wrapper.getString("source").equals(object.getString("measurementSource"))) throw new IOException("source wrapper");
            if (!measurementSources.add(object.getString("measurementSource"))) throw new IOException("duplicate source");
            long expires = timestamp(object.getString("expiresAt"));
            JSONArray items = object.getJSONArray("candidates");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                Candidate candidate = new Candidate(item.getString("hostname"), item.getString("connectIP"), expires);
                Candidate existing = merged.get(candidate.key());
                if (existing == null || existing.expires < candidate.expires) merged.put(candidate.key(), candidate);
            }
        }
        return new ArrayList<>(merged.values());
    }

    // Checks the Ed25519 signature of an envelope and the policy of its payload.
    private static JSONObject verifiedPayload(JSONObject envelope, String project, long now) throws Exception {
        String keyID = envelope.getString("keyId");
        // Each accepted keyId maps to one embedded public key and, below, to one required
        // measurementSource; any other keyId is rejected.
        String publicKey = keyID.equals("business-cf-staging-1") ? STAGING_KEY : keyID.equals("business-cf-cn-macmini-1") ? CN_KEY : null;
        if (publicKey == null) throw new IOException("unknown signer");
        byte[] bytes = Base64.decode(envelope.getString("payloadBase64"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signatureBase64"), Base64.DEFAULT);
        // Ed25519 signatures are exactly 64 bytes; payloads over 64 KiB are refused before
        // verification.
        if (!envelope.getString("algorithm").equals("Ed25519") || bytes.length > 65536 || signature.length != 64) throw new IOException("envelope");
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(Base64.decode(publicKey, Base64.DEFAULT), 0));
        verifier.update(bytes, 0, bytes.length);
        if (!verifier.verifySignature(signature)) throw new IOException("signature");
        JSONObject object = payload(envelope);
        long generatedAt = timestamp(object.getString("generatedAt"));
        long expiresAt = timestamp(object.getString("expiresAt"));
        String expectedSource = keyID.equals("business-cf-staging-1") ? "hk-builder" : "cn-macmini";
        // generatedAt may be up to 5 minutes ahead of the device clock. The payload must not be
        // expired and may live at most 259200000 ms, which is 72 hours.
        if (object.getInt("schema") != 1 || !object.getString("project").equals(project) || !object.getString("mode").equals("staging") || !object.getBoolean("clientMustProbe") || !object.getString("measurementSource").equals(expectedSource) || !object.getString("regionSemantics").equals("observed-from-measurement-source-only") || generatedAt > now + 300000 || expiresAt <= now || expiresAt <= generatedAt || expiresAt - generatedAt > 259200000) throw new IOException("payload policy");
        JSONArray items = object.getJSONArray("candidates");
        if (items.length() < 3 || items.length() > 25) throw new IOException("candidate count");
        Set<String> ips = new HashSet<>();
        Set<String> keys = new HashSet<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String host = item.getString("hostname"), ip = item.getString("connectIP");
            // Each candidate must use an allowed host for this project, with the same name for TLS
            // and HTTP, port 443, exactly two successful samples, an in-range IP and a host|ip
            // pair not seen before.
            if (!allowedHost(project, host) || !host.equals(item.getString("tlsServerName")) || !host.equals(item.getString("httpHost")) || item.getInt("port") != 443 || item.getInt("successfulSamples") != 2 || !allowedIP(ip) || !keys.add(host + "|" + ip)) throw new IOException("candidate policy");
            ips.add(ip);
        }
        // Three entries that share only two IPs pass the count check but fail here.
        if (ips.size() < 3) throw new IOException("distinct IP count");
        return object;
    }

    /**
     * Accepts second-precision ISO timestamps with an optional fraction and a "Z" or ±hh:mm zone.
     * The fraction is padded or cut to milliseconds: ".5" becomes "500" and ".123456" becomes
     * "123"; "+08:00" becomes "+0800". Non-lenient parsing rejects out-of-range fields such as
     * month 13.
     */
    private static long timestamp(String value) throws Exception {
        java.util.regex.Matcher match = java.util.regex.Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})(?:\\.([0-9]{1,9}))?(Z|[+-][0-9]{2}:[0-9]{2})").matcher(value);
        if (!match.matches()) throw new IOException("timestamp");
        String fraction = match.group(2) == null ? "000" : (match.group(2) + "000").substring(0, 3);
        String zone = match.group(3).equals("Z") ? "+0000" : match.group(3).replace(":", "");
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setLenient(false);
        return format.parse(match.group(1) + "." + fraction + zone).getTime();
    }

    public static boolean allowedHost(String project, String host) {
        // Any project other than "changji" uses the second list.
        return (project.equals("changji") ? Arrays.asList("alpha-origin.example", "beta-origin.example") : Arrays.asList("gamma-origin.example", "delta-origin.example", "epsilon-origin.example")).contains(host);
    }

    static long ipNumber(String value) {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return -1;
        long number = 0;
        for (String part : value.split("\\.")) {
            int octet = Integer.parseInt(part);
            if (octet > 255 || part.length() > 1 && part.startsWith("0")) return -1;
            number = number << 8 | octet;
        }
        return number;
    }

    public static boolean allowedIP(String value) {
        long address = ipNumber(value);
        if (address < 0) return false;
        for (String range : RANGES) {
            String[] parts = range.split("/");
            long mask = (0xffffffffL << (32 - Integer.parseInt(parts[1]))) & 0xffffffffL;
            if ((address & mask) == (ipNumber(parts[0]) & mask)) return true;
        }
        return false;
    }

    /**
     * Redirects and retries are off, and the connect and whole-call limits use the same timeout.
     * Requests still name hostname in the URL, so TLS verification and the Host header use the
     * name while the socket goes to ip.
     */
    public static OkHttpClient client(String hostname, String ip, int timeoutMillis) {
        return new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                // Pins the given hostname to the given address; other names resolve normally.
                .dns(host -> ip.isEmpty() || !host.equalsIgnoreCase(hostname) ? Dns.SYSTEM.lookup(host) : Collections.singletonList(InetAddress.getByName(ip)))
                .build();
    }

    /**
     * Same request shape and size limits as readConfiguration, but it checks neither the socket
     * peer nor the handshake.
     */
    private String read(String hostname, String ip, String path, int timeoutMillis, long requestGeneration) throws IOException {
        Call call = client(hostname, ip, timeoutMillis).newCall(new Request.Builder().url("https://" + hostname + path).header("Cache-Control", "no-store").header("User-Agent", "Business-CF-Candidate-Client/1.0").build());
        track(call, requestGeneration);
        try (Response response = call.execute()) {
            if (response.code() != 200 || response.body() == null || response.body().contentLength() > 200000) throw new IOException("HTTP status");
            byte[] data = response.peekBody(200001).bytes();
            if (data.length > 200000) throw new IOException("response size");
            return new String(data, StandardCharsets.UTF_8);
        } finally {
            activeCalls.remove(call);
        }
    }

    /**
     * Waits up to 4 s, polling every 20 ms, while the pool is empty and a refresh is running. It
     * then probes each candidate that is not blocked and returns the quickest one to pass within 7
     * s. It returns null when none pass, on interrupt, or when the generation changed.
     */
    public Candidate fastest() {
        if (!enabled) return null;
        long requestGeneration = generation;
        long bootstrapDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(4);
        while (enabled && generation == requestGeneration && candidates().isEmpty() && refreshing && System.nanoTime() < bootstrapDeadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        List<Candidate> current = candidates();
        CompletionService<Candidate> completion = new ExecutorCompletionService<>(PROBES);
        Map<String, Long> durations = new ConcurrentHashMap<>();
        List<Future<Candidate>> futures = new ArrayList<>();
        for (Candidate item : current) {
            if (failed.getOrDefault(item.key(), 0L) > System.currentTimeMillis()) continue;
            futures.add(completion.submit(() -> {
                long start = System.nanoTime();
                try {
                    // Two requests in sequence, each with a fresh nonce. The measured time covers
                    // both, so a candidate must answer correctly twice.
                    for (int index = 0; index < 2; index++) {
                        String nonce = UUID.randomUUID().toString();
                        JSONObject response = new JSONObject(read(item.host, item.ip, project.equals("dream") ? "/node-probe.json?nonce=" + nonce : "/v1/common/network-probe?nonce=" + nonce, 2000, requestGeneration));
                        // For "dream" only the app field is checked; for "changji" the nonce must
                        // also be echoed and status must be "ok".
                        if (!response.optString("app").equals(project.equals("dream") ? "dream-h5" : "changji") || project.equals("changji") && (!nonce.equals(response.optString("nonce")) || !"ok".equals(response.optString("status")))) return null;
                    }
                    durations.put(item.key(), System.nanoTime() - start);
                    return item;
                } catch (Exception ignored) {
                    return null;
                }
            }));
        }
        Candidate result = null;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(7);
        try {
            for (int index = 0; index < futures.size(); index++) {
                Future<Candidate> terminal = completion.poll(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (terminal == null) break;
                Candidate candidate = terminal.get();
                // A duration is stored before a candidate is returned, so both lookups find a
                // value for any non-null result.
                if (candidate != null && (result == null || durations.get(candidate.key()) < durations.get(result.key()))) result = candidate;
            }
        } catch (Exception ignored) {
        } finally {
            // Interrupts probes still running after the deadline or after an early exit.
            for (Future<Candidate> future : futures) future.cancel(true);
        }
        return enabled && generation == requestGeneration ? result : null;
    }

    /**
     * Identity is the host|ip pair from key, used for merging and for the failed map; the expiry
     * comes from the signed source.
     */
    public static final class Candidate {
        public final String host;
        public final String ip;
        public final long expires;

        Candidate(String host, String ip, long expires) {
            this.host = host;
            this.ip = ip;
            this.expires = expires;
        }

        public String key() {
            return host + "|" + ip;
        }

        public String origin() {
            // Only the hostname appears in the origin; reaching the pinned IP needs a client built
            // with client(host, ip, ...).
            return "https://" + host;
        }
    }
}
