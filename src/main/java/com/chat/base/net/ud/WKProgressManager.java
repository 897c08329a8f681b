/*
 * Keeps one listener per tag in a concurrent map. Any thread may report; each report is posted to
 * the main looper, and the listener is looked up only when it is delivered.
 */
package com.chat.base.net.ud;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Progress of uploads and downloads by tag (a message's clientSeq, a URL); listeners hear on the
 * main thread. A finished or failed transfer drops its listener.
 */
public class WKProgressManager {
    private final Map<Object, IProgress> listeners = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private WKProgressManager() {
    }

    private static class Holder {
        private static final WKProgressManager INSTANCE = new WKProgressManager();
    }

    public static WKProgressManager getInstance() {
        return Holder.INSTANCE;
    }

    public interface IProgress {
        void onProgress(Object tag, int progress);

        void onSuccess(Object tag, String path);

        void onFail(Object tag, String msg);
    }

    public void registerProgress(Object tag, IProgress listener) {
        // A new listener for the same tag replaces the old one.
        listeners.put(tag, listener);
    }

    public void seekProgress(Object tag, int progress) {
        main.post(() -> {
            // get, not remove, so progress keeps the listener; a report that arrives after success
            // or failure finds none and is dropped.
            IProgress listener = listeners.get(tag);
            if (listener != null) listener.onProgress(tag, progress);
        });
    }

    public void onSuccess(Object tag, String path) {
        main.post(() -> {
            // remove makes the outcome one-shot per registration: a second onSuccess or onFail for
            // the tag finds nothing.
            IProgress listener = listeners.remove(tag);
            if (listener != null) listener.onSuccess(tag, path);
        });
    }

    public void onFail(Object tag, String msg) {
        main.post(() -> {
            IProgress listener = listeners.remove(tag);
            if (listener != null) listener.onFail(tag, msg);
        });
    }
}
