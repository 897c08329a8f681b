package com.chat.uikit.chat;

/** Pure policy for following the list tail and detecting later history. */
final class ChatTailPolicy {
    static boolean followTail(boolean scrolledUp, boolean dragging) {
        return !scrolledUp && !dragging;
    }

    /**
     * If either sequence is zero or negative, the later-page cache miss decides instead.
     */
    static boolean hasLaterHistory(long lastLoadedSeq, long serverLastSeq, boolean laterCacheMiss) {
        return lastLoadedSeq > 0 && serverLastSeq > 0
                ? lastLoadedSeq < serverLastSeq
                : laterCacheMiss;
    }
}
