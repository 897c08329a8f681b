package com.chat.uikit.message;

/**
 * Normalizes a message sync cursor to the uint32 range; {@code -1} maps to zero.
 */
final class MessageSyncCursor {
    private MessageSyncCursor() {
    }

    /**
     * -1 becomes 0; any other value must lie in 0..4294967295.
     */
    static long normalize(long cursor) {
        if (cursor == -1L) {
            return 0L;
        }
        if (cursor < 0L || cursor > 0xffffffffL) {
            throw new IllegalArgumentException("Message cursor outside uint32 range");
        }
        return cursor;
    }
}
