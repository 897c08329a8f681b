/*
 * Keeps at most one sync entry per owner, channel ID and channel type, so repeated requests fold
 * into one paged load loop. request creates an entry and schedules begin after a short delay.
 * begin snapshots the entry, reads the Work's version and starts a load. The load callback hands
 * results back through the Scheduler to complete, which applies them and then schedules the next
 * page, retries with backoff, or drops the entry. Map and entry state is guarded by the instance
 * lock, while Work and Cancel calls mostly run outside it.
 */
package com.chat.uikit.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Coalesces extra-message sync requests per owner and channel, paging through results and
 * retrying failed reads until the entry settles.
 */
final class ExtraMessageSync<T> {
    /**
     * Receives a load outcome; each result is re-posted through Scheduler.execute before complete
     * runs, and retryable chooses between backoff and dropping the entry.
     */
    interface Callback<T> {
        void success(List<T> items);

        void failure(boolean retryable);
    }

    interface Cancel {
        void cancel();
    }

    /**
     * later returns the handle kept in Entry.scheduled so reset and purging can stop a pending
     * attempt; execute runs load results.
     */
    interface Scheduler {
        Cancel later(Runnable runnable, long milliseconds);

        void execute(Runnable runnable);
    }

    /**
     * current gates every step, and a stale Work drops its entry; version is read before each load
     * and again after apply to confirm progress, and apply returning false counts as a failure.
     */
    interface Work<T> {
        boolean apply(List<T> items);

        boolean current();

        Cancel load(long version, Callback<T> callback);

        long version();
    }

    /**
     * Delay before the first load of a new entry, and before one more load when requests arrived
     * during an empty load.
     */
    private static final long COALESCE_MS = 100L;

    /**
     * Pause between consecutive non-empty pages; every 20th page waits 1000 ms instead.
     */
    private static final long PAGE_MS = 500L;

    private final Map<Key, Entry> entries = new HashMap<>();

    private final Scheduler scheduler;

    ExtraMessageSync(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Returns silently on a null owner, a null or empty channel ID, or stale Work; for an existing
     * key the new Work is discarded and only wanted grows.
     */
    void request(Object owner, String channelID, byte channelType, Work<T> work) {
        if (owner == null || channelID == null || channelID.isEmpty() || !work.current()) {
            return;
        }
        List<Cancel> cancels = new ArrayList<>();
        synchronized (this) {
            // Stale entries under any key are purged on each request; their cancels are collected
            // and called after the lock is released, so no Cancel runs while it is held.
            entries.values().removeIf(entry -> {
                if (entry.work.current()) {
                    return false;
                }
                if (entry.cancel != null) {
                    cancels.add(entry.cancel);
                }
                if (entry.scheduled != null) {
                    cancels.add(entry.scheduled);
                }
                return true;
            });
            Key key = new Key(owner, channelID, channelType);
            Entry existing = entries.get(key);
            if (existing != null) {
                // Counted rather than rescheduled: complete compares wanted with the snapshot
                // taken in begin and runs one more load when it grew.
                existing.wanted++;
            } else {
                Entry entry = new Entry(key, work);
                entries.put(key, entry);
                schedule(entry, COALESCE_MS);
            }
        }
        for (Cancel cancel : cancels) {
            cancel.cancel();
        }
    }

    /**
     * Callbacks or timers that fire after the clear fail the owns check and do nothing.
     */
    void reset() {
        List<Cancel> cancels = new ArrayList<>();
        synchronized (this) {
            for (Entry entry : entries.values()) {
                if (entry.cancel != null) {
                    cancels.add(entry.cancel);
                }
                if (entry.scheduled != null) {
                    cancels.add(entry.scheduled);
                }
            }
            entries.clear();
        }
        for (Cancel cancel : cancels) {
            cancel.cancel();
        }
    }

    private void schedule(Entry entry, long milliseconds) {
        entry.scheduled = scheduler.later(() -> begin(entry), milliseconds);
    }

    /**
     * Identity check: an entry that was removed, or replaced by a new entry for the same key, no
     * longer owns the key, so late timers and callbacks for it are ignored.
     */
    private boolean owns(Entry entry) {
        return entries.get(entry.key) == entry;
    }

    private void begin(Entry entry) {
        long ticket;
        long version;
        long wanted;
        synchronized (this) {
            // A timer firing while a load is still running does nothing.
            if (!owns(entry) || entry.inFlight) {
                return;
            }
            entry.scheduled = null;
            if (!entry.work.current()) {
                entries.remove(entry.key);
                return;
            }
            entry.inFlight = true;
            // Each attempt gets a new ticket so complete rejects callbacks from an earlier or
            // abandoned attempt.
            ticket = ++entry.ticket;
            wanted = entry.wanted;
        }
        try {
            version = entry.work.version();
            if (!entry.work.current()) {
                abandon(entry);
                return;
            }
            Work<T> work = entry.work;
            long requestVersion = version;
            long generation = wanted;
            Cancel cancel = work.load(version, new Callback<T>() {
                @Override
                public void success(List<T> items) {
                    scheduler.execute(() -> complete(entry, ticket, generation, requestVersion, items, false, true));
                }

                @Override
                public void failure(boolean retryable) {
                    scheduler.execute(
                            () -> complete(entry, ticket, generation, requestVersion, null, true, retryable));
                }
            });
            // If the attempt already finished, or the entry was reset or purged while load was
            // starting, the returned handle is cancelled at once instead of stored.
            synchronized (this) {
                if (owns(entry) && entry.inFlight && entry.ticket == ticket) {
                    entry.cancel = cancel;
                } else if (cancel != null) {
                    cancel.cancel();
                }
            }
        } catch (RuntimeException e) {
            // A throwing version or load is treated as a retryable failure, so it backs off like a
            // network error.
            complete(entry, ticket, wanted, 0L, null, true, true);
        }
    }

    private void abandon(Entry entry) {
        synchronized (this) {
            if (owns(entry)) {
                entries.remove(entry.key);
            }
        }
    }

    private void complete(Entry entry, long ticket, long generation, long version,
            List<T> items, boolean failure, boolean retryable) {
        synchronized (this) {
            if (!owns(entry) || !entry.inFlight || entry.ticket != ticket) {
                return;
            }
            entry.inFlight = false;
            entry.cancel = null;
            if (!entry.work.current()) {
                entries.remove(entry.key);
                return;
            }
        }

        boolean hasItems = items != null && !items.isEmpty();
        if (!failure && hasItems) {
            try {
                // Progress check: if the request used version 5 and the stored maximum is still 5
                // after saving, the page counts as a failure, so the same page is not fetched
                // forever.
                failure = !entry.work.apply(items) || entry.work.version() <= version;
            } catch (RuntimeException e) {
                failure = true;
            }
        }

        synchronized (this) {
            if (!owns(entry)) {
                return;
            }
            if (!entry.work.current()) {
                entries.remove(entry.key);
                return;
            }
            if (failure) {
                // Backoff doubles per consecutive failure, 1000, 2000, then 4000 ms; the fourth
                // failure, or any non-retryable one, drops the entry.
                if (!retryable || ++entry.failures > 3) {
                    entries.remove(entry.key);
                } else {
                    schedule(entry, 1000L << (entry.failures - 1));
                }
            } else if (hasItems) {
                entry.failures = 0;
                // Pages 1 through 19 wait PAGE_MS; the 20th waits 1000 ms and restarts the count.
                long delay = ++entry.pages < 20 ? PAGE_MS : 1000L;
                if (entry.pages >= 20) {
                    entry.pages = 0;
                }
                schedule(entry, delay);
            } else if (entry.wanted > generation) {
                entry.failures = 0;
                schedule(entry, COALESCE_MS);
            } else {
                entries.remove(entry.key);
            }
        }
    }

    /**
     * Entry key; equality uses equals on the owner and the channel ID plus the channel type, and
     * request rejects a null for either field.
     */
    private static final class Key {
        final Object scope;
        final String channel;
        final byte type;

        Key(Object scope, String channel, byte type) {
            this.scope = scope;
            this.channel = channel;
            this.type = type;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Key)) {
                return false;
            }
            Key key = (Key) object;
            return type == key.type && channel.equals(key.channel) && scope.equals(key.scope);
        }

        @Override
        public int hashCode() {
            return Objects.hash(scope, channel, type);
        }
    }

    /**
     * Per-key state, read and written under the sync lock; wanted starts at 1 for the creating
     * request, ticket numbers attempts, and scheduled and cancel hold the timer and load handles.
     */
    private final class Entry {
        final Key key;
        final Work<T> work;
        long wanted = 1L;
        long ticket;
        int pages;
        int failures;
        boolean inFlight;
        Cancel scheduled;
        Cancel cancel;

        Entry(Key key, Work<T> work) {
            this.key = key;
            this.work = work;
        }
    }
}
