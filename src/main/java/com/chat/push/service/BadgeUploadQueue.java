/*
 * Merges badge-count updates so that at most one upload runs at a time, and the newest count is
 * what gets sent. register checks the session and records the newest Update. When nothing is
 * running or waiting to retry, it starts an upload through the Sink, which reports back through a
 * Completion that calls finished. A generation counter, bumped by clear, turns callbacks and
 * scheduled retries from older flights into no-ops. After each upload, any newer count is sent
 * next; otherwise transient failures back off through the Scheduler.
 */
package com.chat.push.service;

final class BadgeUploadQueue {
    interface Scheduler { void schedule(long delayMs, Runnable action); }
    interface Cancellation { void cancel(); }
    interface Completion { void complete(int code); }
    interface Session { boolean isCurrent(String uid, String token, String node); }
    static final class Request {
        final int count; final String uid, auth, node;
        private final BadgeUploadQueue owner; private final Flight flight;
        Request(BadgeUploadQueue owner, Flight flight) { this.owner = owner; this.flight = flight; count = flight.update.count; uid = flight.update.uid; auth = flight.update.token; node = flight.update.node; }
        boolean isCurrent() { return owner.isCurrent(flight); }
    }
    interface Sink { Cancellation upload(Request request, Completion completion); }

    /**
     * Back-off delays in milliseconds, indexed by attempt number: attempt 0 failing waits 2000 ms,
     * attempt 2 waits 30000 ms, and attempt 3 gets -1, so at most three retries follow the first
     * upload.
     */
    private static final long[] RETRY = {2_000, 8_000, 30_000};
    private final Sink sink; private final Scheduler scheduler; private final Session session;
    /**
     * latest is the newest count not yet settled; ack is the last count answered with 200; gen
     * marks which flights and retries still count.
     */
    private Update latest, ack; private Flight flight; private boolean retryWaiting; private long gen;

    BadgeUploadQueue(Sink sink, Scheduler scheduler, Session session) { this.sink = sink; this.scheduler = scheduler; this.session = session; }

    synchronized void register(int count, String uid, String token, String node) {
        if ((empty(uid) || empty(token) || empty(node))) return;
        if (!session.isCurrent(uid, token, node)) return;
        Update next = new Update(count, uid, token, node);
        Update baseline = latest != null ? latest : ack;
        // A different session invalidates everything queued or acknowledged so far.
        if (baseline != null && !next.sameSession(baseline)) clear();
        // With nothing pending, a count equal to the acknowledged one needs no upload.
        if (latest == null && next.same(ack)) return;
        // A new count clears the retry flag so it can go out now; the already scheduled retry
        // later sees latest changed and does nothing.
        if (!next.same(latest)) { latest = next; retryWaiting = false; }
        if (flight == null && !retryWaiting) startLocked(latest, 0);
    }

    synchronized void clear() {
        // Bumping gen makes any completion or retry tied to the old flight return early.
        Flight old = flight; gen++; latest = null; ack = null; flight = null; retryWaiting = false;
        if (old != null && old.cancellation != null) old.cancellation.cancel();
    }

    private synchronized boolean isCurrent(Flight f) {
        Update u = f.update;
        return flight == f && f.gen == gen && session.isCurrent(u.uid, u.token, u.node);
    }

    /**
     * Called only from synchronized methods, so flight and gen are read and written under the
     * monitor.
     */
    private void startLocked(Update update, int attempt) {
        if (update == null) return;
        if (!session.isCurrent(update.uid, update.token, update.node)) { clear(); return; }
        Flight f = new Flight(update, gen, attempt); flight = f;
        Cancellation c = sink.upload(new Request(this, f), code -> finished(f, code));
        // The upload may already have completed synchronously; then its cancellation handle is dropped.
        if (flight == f) f.cancellation = c; else if (c != null) c.cancel();
    }

    private synchronized void finished(Flight f, int code) {
        // Ignores completions from a superseded flight or from before a clear.
        if (flight != f || f.gen != gen) return;
        Update update = f.update; flight = null;
        if (!session.isCurrent(update.uid, update.token, update.node)) { clear(); return; }
        if (code == 200) ack = update;
        // A newer count arrived during this upload, so it is sent at once with attempt 0, whatever
        // this result was.
        if (latest != update) { startLocked(latest, 0); return; }
        if (code == 200) { latest = null; return; }
        // Example: attempt 1 failing with 503 waits 8000 ms and retries as attempt 2. A 400 gets
        // -1, leaving the count in latest, where the next register with the same count starts it
        // again.
        long delay = retryDelay(f.attempt, code); if (delay < 0) return;
        retryWaiting = true; long scheduledGen = gen; int next = f.attempt + 1;
        scheduler.schedule(delay, () -> retry(update, scheduledGen, next));
    }

    private synchronized void retry(Update update, long scheduledGen, int attempt) {
        // Skips if a clear happened since scheduling, if a newer count replaced this one, or if an
        // upload is already running.
        if (gen != scheduledGen || latest != update || flight != null) return;
        retryWaiting = false; startLocked(update, attempt);
    }

    // Only network failures, timeouts, rate limiting and server errors are retried.
    private static long retryDelay(int attempt, int code) {
        if (code != -1 && code != 0 && code != 408 && code != 429 && !(code >= 500 && code < 600)) return -1;
        return attempt < RETRY.length ? RETRY[attempt] : -1;
    }
    private static boolean empty(String value) { return value == null || value.isEmpty(); }

    private static final class Flight { final Update update; final long gen; final int attempt; Cancellation cancellation; Flight(Update update, long gen, int attempt) { this.update = update; this.gen = gen; this.attempt = attempt; } }
    private static final class Update {
        final int count; final String uid, token, node;
        /**
         * Negative counts are clamped to 0.
         */
        Update(int count, String uid, String token, String node) { this.count = Math.max(0, count); this.uid = uid; this.token = token; this.node = node; }
        /**
         * Strings are compared with equals; register has already rejected null and empty values.
         */
        boolean sameSession(Update other) { return other != null && uid.equals(other.uid) && token.equals(other.token) && node.equals(other.node); }
        boolean same(Update other) { return sameSession(other) && count == other.count; }
    }
}
