/*
 * Merges concurrent gift detail loads that share a key. The first request starts Source.load
 * outside the lock, and later requests queue on that in-flight entry. A completed result is
 * replayed to new callers until 2000 ms after the load started. The map holds at most 128 entries.
 * When it is full, the oldest completed entry in insertion order is evicted. If none has
 * completed, the caller gets an immediate 400 result without any load.
 */
package cn.telrenix.im.crystalgift.service;

import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CrystalGiftReadCoordinator {
    interface Source {
        void load(CrystalGiftModel.ICrystalGiftListener listener);
    }

    private static final class Entry {
        final long started;
        final List<CrystalGiftModel.ICrystalGiftListener> listeners = new ArrayList<>();
        boolean complete;
        int code;
        String message;
        CrystalGiftDetail detail;

        Entry(long started) {
            this.started = started;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    void request(String key, long now, Source source, CrystalGiftModel.ICrystalGiftListener listener) {
        final Entry current;
        synchronized (this) {
            Entry existing = entries.get(key);
            // Age is measured from the start of the load, not its completion. Started at 1000, a
            // request at 2999 reuses the result, while one at 3000 reloads.
            if (existing != null && existing.complete && now - existing.started >= 2000L) {
                entries.remove(key);
                existing = null;
            }
            if (existing != null) {
                // A cached result is delivered while the lock is still held.
                if (existing.complete) listener.onResult(existing.code, existing.message, existing.detail);
                else existing.listeners.add(listener);
                return;
            }
            // Iteration follows LinkedHashMap insertion order, so the first completed entry found
            // is the oldest one.
            if (entries.size() >= 128) {
                String evictKey = null;
                for (Map.Entry<String, Entry> item : entries.entrySet()) {
                    if (item.getValue().complete) {
                        evictKey = item.getKey();
                        break;
                    }
                }
                if (evictKey == null) {
                    listener.onResult(400, "详情稍后刷新", null);
                    return;
                }
                entries.remove(evictKey);
            }
            current = new Entry(now);
            current.listeners.add(listener);
            entries.put(key, current);
        }
        // Queued listeners are copied and cleared under the lock, then called outside it, so a
        // listener that calls request again cannot deadlock.
        source.load((code, message, detail) -> {
            List<CrystalGiftModel.ICrystalGiftListener> listeners;
            synchronized (this) {
                // If the entry was invalidated or replaced meanwhile, its queued listeners still
                // get the result, but it is no longer kept for reuse.
                current.complete = true;
                current.code = code;
                current.message = message;
                current.detail = detail;
                listeners = new ArrayList<>(current.listeners);
                current.listeners.clear();
            }
            for (CrystalGiftModel.ICrystalGiftListener value : listeners) {
                value.onResult(code, message, detail);
            }
        });
    }

    synchronized void invalidate(String key) { entries.remove(key); }

    synchronized void invalidatePrefix(String prefix) {
        // Also removes in-flight entries, whose results then reach only their own callers.
        entries.keySet().removeIf(key -> key.startsWith(prefix));
    }
}
