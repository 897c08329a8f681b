/*
 * Picks the API origin for the current service node and checks whether origins answer. origins
 * yields one entry, the current node's apiOrigin. select stores the choice in WKApiConfig, saves
 * the resulting origin to shared preferences and rebuilds Retrofit so later requests use it.
 * probeAll runs probe for each origin on a shared thread pool, gathers the results under a lock
 * and hands a copy to the callback on the main thread once every origin has reported.
 */
package com.chat.base.config;

import android.os.Handler;
import android.os.Looper;

import com.chat.base.net.RetrofitUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Selection and health probing of the API origin of the current service node. */
public final class WKSiteManager {
    public static final String PREF_SITE_ORIGIN = "api_base_url";
    private static final String HEALTH_PATH = "/v1/common/zoneCode";
    /**
     * Cached pool: each probe gets its own thread when none is idle, so a slow origin does not
     * hold up the others.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private WKSiteManager() {
    }

    public static String[] origins() {
        return new String[]{ServiceNode.current().apiOrigin};
    }

    public static String currentOrigin() {
        return WKApiConfig.currentOrigin();
    }

    /**
     * Synchronized so two selections cannot interleave the config write, the saved value and the
     * Retrofit reset; the saved value is read back from WKApiConfig rather than taken from the
     * argument.
     */
    public static synchronized void select(String origin) {
        WKApiConfig.setOrigin(origin);
        WKSharedPreferencesUtil.getInstance().putSP(PREF_SITE_ORIGIN, WKApiConfig.currentOrigin());
        RetrofitUtils.getInstance().resetRetrofit();
    }

    public static void probeAll(ProbeCallback callback) {
        List<ProbeResult> results = new ArrayList<>();
        Object lock = new Object();
        for (String origin : origins()) {
            EXECUTOR.execute(() -> {
                ProbeResult result = probe(origin);
                synchronized (lock) {
                    results.add(result);
                    // The target count comes from a fresh origins() call on each completion; with
                    // a null callback the results are still gathered but nothing is posted.
                    if (results.size() == origins().length && callback != null) {
                        MAIN.post(() -> callback.onComplete(new ArrayList<>(results)));
                    }
                }
            });
        }
    }

    public static ProbeResult probe(String origin) {
        long start = System.nanoTime();
        HttpURLConnection connection = null;
        try {
            // An origin the current node does not allow becomes an unhealthy result whose error is
            // IllegalArgumentException, through the catch below.
            if (!ServiceNode.current().allowsApi(origin, "")) {
                throw new IllegalArgumentException("Origin outside selected node");
            }
            connection = (HttpURLConnection) new URL(origin + HEALTH_PATH).openConnection();
            // Redirects are not followed, so a 3xx reply counts as unhealthy, for example with
            // error "HTTP 302".
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String error = ok ? "" : "HTTP " + code;
            if (ok) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line of the body is read, and its content is ignored.
                reader.readLine();
                reader.close();
            }
            return new ProbeResult(origin, elapsedMs(start), ok, error);
        } catch (Exception exception) {
            // Timeouts and other I/O failures also land here, with the error set to the
            // exception's simple class name, such as SocketTimeoutException.
            return new ProbeResult(origin, elapsedMs(start), false, exception.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static long elapsedMs(long start) {
        // For example, 1_250_000_000 ns elapsed gives 1250 ms; integer division drops any fraction
        // of a millisecond.
        return (System.nanoTime() - start) / 1_000_000L;
    }

    public interface ProbeCallback {
        void onComplete(List<ProbeResult> results);
    }

    public static final class ProbeResult {
        public final String origin;
        public final long latencyMs;
        public final boolean healthy;
        public final String error;

        ProbeResult(String origin, long latencyMs, boolean healthy, String error) {
            this.origin = origin;
            this.latencyMs = latencyMs;
            this.healthy = healthy;
            this.error = error;
        }
    }
}
