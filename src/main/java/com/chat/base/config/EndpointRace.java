/*
 * Races caller-supplied probes against directory nodes on executor pools and returns the
 * measurements that arrive before time budgets expire, stopping early once a healthy result
 * appears. Nodes are split into an ordinary tier and an independent (fallback) tier. Within a tier
 * they are split again into a non-direct phase and a direct phase, and each phase submits probes
 * to a pool chosen by node kind and drains one shared completion queue. measureConcurrentFallback
 * starts independent probes at once but reads them only when the ordinary pass finds nothing
 * healthy, while measure runs the tiers one after the other. Unfinished probes are cancelled when
 * each phase or race ends.
 */
package com.chat.base.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

/** Concurrent endpoint measurement for ordinary tiers, with independent failover. */
public final class EndpointRace {
    /**
     * Upper bound on the ordinary-tier budget whenever an independent tier may still need time.
     */
    private static final int PRIMARY_MAX_MS = 2500;
    /**
     * Time held back for the independent tier when at least 6000 ms remain; with 8000 ms left the
     * ordinary tier gets min(2500, 8000 - 5500) = 2500 ms.
     */
    private static final int FALLBACK_RESERVE_MS = 5500;
    private EndpointRace() {}

    /**
     * Base result type holding the probed node, the probe's health verdict and the milliseconds
     * value the probe reports; probes may return subclasses carrying more.
     */
    public static class Measurement { public final NetworkDirectory.Node node; public final boolean healthy; public final long ms;
        public Measurement(NetworkDirectory.Node node, boolean healthy, long ms) { this.node = node; this.healthy = healthy; this.ms = ms; } }

    /** Probe independent nodes alongside ordinary ones; their results are used only when no ordinary node is healthy. */
    public static <T extends Measurement> List<T> measureConcurrentFallback(List<NetworkDirectory.Node> nodes, Predicate<NetworkDirectory.Node> eligible,
                                                                            Function<NetworkDirectory.Node, T> probe, ExecutorService apiPool, ExecutorService imPool,
                                                                            ExecutorService independentPool, int timeoutMs) {
        // One absolute deadline, taken at the start, covers both the ordinary pass and the later
        // wait on independent results.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        List<NetworkDirectory.Node> ordinary = new ArrayList<>();
        ExecutorCompletionService<T> independentCompletion = new ExecutorCompletionService<>(independentPool);
        List<Future<T>> independentFutures = new ArrayList<>();
        // Ineligible independent nodes are dropped here, while every ordinary node is passed on
        // and filtered by eligibility inside measure.
        for (NetworkDirectory.Node node : nodes) {
            if (node.independent() && eligible.test(node)) {
                independentFutures.add(independentCompletion.submit(() -> probe.apply(node)));
            } else if (!node.independent()) ordinary.add(node);
        }
        try {
            // With independent probes running, the ordinary pass is cut short: 8000 ms gives
            // min(2500, 4000) = 2500 ms and 3000 ms gives 1500 ms; without them it gets the whole
            // budget.
            int ordinaryTimeout = independentFutures.isEmpty() ? timeoutMs : Math.min(PRIMARY_MAX_MS, timeoutMs / 2);
            // The ordinary list holds no independent nodes, so measure's own fallback reservation
            // does not apply here.
            List<T> measurements = measure(ordinary, eligible, probe, apiPool, imPool, independentPool, ordinaryTimeout, false);
            // A healthy ordinary result wins outright, and independent results are then discarded
            // even if they have already finished.
            if (measurements.stream().anyMatch(m -> m.healthy)) return measurements;
            for (int i = 0; i < independentFutures.size(); i++) {
                // Takes independent results in completion order, waiting no later than the shared
                // deadline; a null poll means time ran out, and whatever was gathered so far is
                // returned.
                Future<T> completed = independentCompletion.poll(Math.max(0L, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (completed == null) return measurements;
                // A failed probe or a null result is skipped and the race continues.
                try { T value = completed.get(); if (value != null) measurements.add(value); } catch (ExecutionException ignored) { }
            }
            return measurements;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // Interruption discards every measurement, including ordinary ones already collected.
            return new ArrayList<>();
        } finally {
            // Runs on every exit path so no independent probe keeps running after the race
            // returns; cancelling a finished future has no effect.
            for (Future<T> future : independentFutures) future.cancel(true);
        }
    }

    /** Uses apiPool for independent nodes as well. */
    public static <T extends Measurement> List<T> measure(List<NetworkDirectory.Node> nodes, Predicate<NetworkDirectory.Node> eligible,
                                                           Function<NetworkDirectory.Node, T> probe, ExecutorService apiPool, ExecutorService imPool,
                                                           int timeoutMs, boolean includeUnhealthy) {
        return measure(nodes, eligible, probe, apiPool, imPool, apiPool, timeoutMs, includeUnhealthy);
    }

    public static <T extends Measurement> List<T> measure(List<NetworkDirectory.Node> nodes, Predicate<NetworkDirectory.Node> eligible,
                                                           Function<NetworkDirectory.Node, T> probe,
                                                           ExecutorService apiPool, ExecutorService imPool, ExecutorService independentPool,
                                                           int timeoutMs, boolean includeUnhealthy) {
        List<T> measurements = new ArrayList<>();
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        // Decided once up front so the ordinary tier knows whether to leave time for an eligible
        // independent tier; with includeUnhealthy every fallback node counts.
        boolean independentEligible = nodes.stream().anyMatch(node -> node.fallback() && (includeUnhealthy || eligible.test(node)));
        // Ordinary tier first, independent tier second; each tier's budget is whatever remains of
        // the overall deadline when it starts.
        for (boolean independent : new boolean[]{false, true}) {
            List<NetworkDirectory.Node> tier = new ArrayList<>();
            for (NetworkDirectory.Node node : nodes) if (node.fallback() == independent) tier.add(node);
            int tierTimeoutMs = (int) Math.max(0L, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
            if (tier.stream().noneMatch(node -> includeUnhealthy || eligible.test(node))) continue;
            if (!independent && independentEligible) {
                // The ordinary tier must leave enough time to reach the independent tier.
                if (tierTimeoutMs >= 6000) {
                    // Exactly 6000 ms left gives the ordinary tier min(2500, 500) = 500 ms.
                    tierTimeoutMs = Math.min(PRIMARY_MAX_MS, tierTimeoutMs - FALLBACK_RESERVE_MS);
                } else {
                    // Below 6000 ms the ordinary tier takes half, at least 1 ms: 5000 ms left
                    // gives 2500 ms.
                    tierTimeoutMs = Math.max(1, tierTimeoutMs / 2);
                }
            }
            // A spent deadline skips the tier instead of probing with no time left.
            if (tierTimeoutMs <= 0) continue;
            measurements.addAll(measureTier(tier, eligible, probe, apiPool, imPool, independentPool, tierTimeoutMs, includeUnhealthy));
            // Without includeUnhealthy, a healthy ordinary result means the independent tier is
            // never probed; with it both tiers run and eligibility is ignored.
            if (!includeUnhealthy && measurements.stream().anyMatch(m -> m.healthy)) break;
        }
        return measurements;
    }

    private static <T extends Measurement> List<T> measureTier(List<NetworkDirectory.Node> nodes, Predicate<NetworkDirectory.Node> eligible,
                                                                Function<NetworkDirectory.Node, T> probe, ExecutorService apiPool, ExecutorService imPool,
                                                                ExecutorService independentPool, int timeoutMs, boolean includeUnhealthy) {
        List<T> out = new ArrayList<>();
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean hasIndependent = nodes.stream().anyMatch(NetworkDirectory.Node::independent);
        // Non-direct nodes go first, then direct ones. For example, with 3000 ms and no
        // independent node, non-direct probes get up to 1500 ms and direct probes get whatever
        // remains of the 3000 ms.
        for (boolean direct : new boolean[]{false, true}) {
            // Non-direct nodes get at most half of the tier budget when the tier has no independent node.
            long phaseDeadlineNanos = !direct && !hasIndependent 
                ? Math.min(deadlineNanos, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs / 2)) 
                : deadlineNanos;
            // Every completion service built below delivers into this one queue, so results from
            // different pools are drained in arrival order from a single place.
            BlockingQueue<Future<T>> queue = new LinkedBlockingQueue<>();
            List<Future<T>> pending = new ArrayList<>();
            for (NetworkDirectory.Node node : nodes) {
                if (node.direct() == direct && (includeUnhealthy || eligible.test(node))) {
                    // Independent nodes use their own worker pool.
                    ExecutorService pool = node.independent() ? independentPool : (direct ? imPool : apiPool);
                    pending.add(new ExecutorCompletionService<>(pool, queue).submit(() -> probe.apply(node)));
                }
            }
            try {
                for (int i = 0; i < pending.size(); i++) {
                    // Polls at most once per submitted probe; null means the phase deadline passed
                    // and the remaining probes are abandoned.
                    Future<T> completed = queue.poll(Math.max(0L, phaseDeadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
                    if (completed == null) break;
                    try { T value = completed.get(); if (value != null) out.add(value); } catch (ExecutionException ignored) { }
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the direct phase is skipped, but results
                // gathered so far are still returned.
                break;
            } finally {
                // Cancels this phase's stragglers before the next phase starts.
                for (Future<T> future : pending) future.cancel(true);
            }
            // A healthy non-direct result skips the direct phase unless unhealthy results are
            // wanted.
            if (!includeUnhealthy && out.stream().anyMatch(m -> m.healthy)) break;
        }
        return out;
    }
}
