/*
 * Checks that normalize accepts the unsigned 32-bit range 0 to 4294967295, maps -1 to 0, and
 * throws IllegalArgumentException for anything else, naming each bad input in the failure message.
 */
package com.chat.uikit.message;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageSyncCursorTest {
    @Test
    public void cursorIsUint32WithMinusOneMeaningZero() {
        assertEquals(0L, MessageSyncCursor.normalize(-1L));
        assertEquals(0L, MessageSyncCursor.normalize(0L));
        assertEquals(123L, MessageSyncCursor.normalize(123L));
        assertEquals(4294967295L, MessageSyncCursor.normalize(4294967295L));
        for (long bad : new long[]{-2L, 4294967296L, Long.MIN_VALUE, Long.MAX_VALUE}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> MessageSyncCursor.normalize(bad));
        }
    }
}
