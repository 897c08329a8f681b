/*
 * Local SQLite store of messages and channels. Each logged-in uid gets its own database file.
 * Every manager fetches its database through db(), which swaps files when the uid changes.
 */
package com.lorvevan.wukongim.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvevan.wukongim.WKIMApplication;

/// The local store, one database per logged-in uid.
public class WKDBHelper extends SQLiteOpenHelper {
    /**
     * The one open helper. Guarded by db()'s class lock.
     */
    private static WKDBHelper current;
    private final String uid;

    private WKDBHelper(String uid) {
        // The file name carries the uid, so two accounts never share a file. Schema version 1.
        super(WKIMApplication.getInstance().getContext(), "wk_im_" + uid + ".db", null, 1);
        this.uid = uid;
    }

    /**
     * Compares the current uid with the open helper's uid on every call. For example, after a
     * switch from uid "a" to "b", the "a" helper is closed and a "b" helper is opened. Being
     * synchronized keeps two threads from closing and replacing the helper at once.
     */
    public static synchronized SQLiteDatabase db() {
        String uid = WKIMApplication.getInstance().getUid();
        if (current == null || !current.uid.equals(uid)) {
            if (current != null) current.close();
            current = new WKDBHelper(uid);
        }
        return current.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // client_seq is the rowid that sendMessage puts in the send packet and that onSendAck
        // matches on. The UNIQUE client_msg_no is what lets onReceived skip duplicates.
        db.execSQL("CREATE TABLE message (client_seq INTEGER PRIMARY KEY AUTOINCREMENT, client_msg_no TEXT UNIQUE, message_id TEXT,"
                + " message_seq INTEGER, channel_id TEXT, channel_type INTEGER, from_uid TEXT, timestamp INTEGER, type INTEGER,"
                + " content TEXT, status INTEGER, flame INTEGER, viewed INTEGER DEFAULT 0, viewed_at INTEGER DEFAULT 0,"
                + " revoke INTEGER DEFAULT 0, revoker TEXT DEFAULT '', readed_count INTEGER DEFAULT 0, extra_version INTEGER DEFAULT 0,"
                + " readed INTEGER DEFAULT 0)");
        // Serves lookups by server id in getWithMessageID and in the extras update.
        db.execSQL("CREATE INDEX message_id_index ON message (message_id)");
        // The key is the channel id and type together. ChannelManager.save's INSERT OR IGNORE
        // relies on it.
        db.execSQL("CREATE TABLE channel (channel_id TEXT, channel_type INTEGER, channel_name TEXT DEFAULT '', channel_remark TEXT DEFAULT '',"
                + " avatar TEXT DEFAULT '', avatar_cache_key TEXT DEFAULT '', receipt INTEGER DEFAULT 0, PRIMARY KEY (channel_id, channel_type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
