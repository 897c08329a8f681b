/*
 * Keeps each signed-in user's pending read receipts per channel in a lazily opened
 * ReadReceiptStore. Every entry point reads the current uid and returns early when it or an id is
 * empty. Before touching the database, it moves any queue still held in SharedPreferences for that
 * owner and channel, so imported entries get earlier rowids than new ones. Callers take a
 * snapshot, send it, then acknowledge that same list.
 */
package com.chat.uikit.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.chat.base.WKBaseApplication;
import com.chat.base.utils.WKLogUtils;
import com.lorvevan.wukongim.WKIMApplication;

import java.util.Collections;
import java.util.List;

/** Per-user queue of pending read receipts, backed by ReadReceiptStore. */
final class ReadReceiptOutbox {
    /**
     * Opened on first use by store(); it is only reached through the synchronized entry points,
     * which guard this lazy creation.
     */
    private static ReadReceiptStore store;

    private ReadReceiptOutbox() {
    }

    private static ReadReceiptStore store() {
        if (store == null) {
            store = new ReadReceiptStore(WKBaseApplication.getInstance().application,
                    "wk_read_receipt_outbox.db");
        }
        return store;
    }

    private static String owner() { return WKIMApplication.getInstance().getUid(); }

    /** Moves a queue kept in SharedPreferences into the database; invalid data is left in place. */
    private static void migrate(String owner, String channelId, byte channelType) {
        SharedPreferences oldPrefs = WKBaseApplication.getInstance().application
                .getSharedPreferences("wk_read_receipt_outbox", Context.MODE_PRIVATE);
        // The key joins owner, type and id; for example, owner "u1", type 2 and channel "g9" give
        // "u1:2:g9".
        String key = owner + ':' + channelType + ':' + channelId;
        if (!oldPrefs.contains(key)) {
            return;
        }
        String legacy = oldPrefs.getString(key, "[]");
        if (store().importLegacyJson(owner, channelId, channelType, legacy)) {
            // The key is removed only after a successful import. An already imported queue also
            // returns true, so a leftover key is cleared on the next call.
            oldPrefs.edit().remove(key).commit();
        } else {
            WKLogUtils.e("Invalid legacy read receipt queue; preserved for diagnosis");
        }
    }

    static synchronized void enqueue(String channelId, byte channelType, String messageID) {
        String owner = owner();
        if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(channelId)
                || TextUtils.isEmpty(messageID)) {
            return;
        }
        migrate(owner, channelId, channelType);
        store().enqueue(owner, channelId, channelType, messageID);
    }

    static synchronized List<String> snapshot(String channelId, byte channelType) {
        String owner = owner();
        if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(channelId)) {
            return Collections.emptyList();
        }
        migrate(owner, channelId, channelType);
        return store().snapshot(owner, channelId, channelType);
    }

    /**
     * Only the ids in queued are deleted, so receipts enqueued after the snapshot stay pending.
     */
    static synchronized void acknowledge(String channelId, byte channelType, List<String> queued) {
        if (queued == null || queued.isEmpty()) {
            return;
        }
        String owner = owner();
        if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(channelId)) {
            return;
        }
        migrate(owner, channelId, channelType);
        store().acknowledge(owner, channelId, channelType, queued);
    }
}
