/*
 * Persists pending read receipts in SQLite, one row per owner, channel, kind and message id, with
 * duplicates dropped by the primary key. A second table records which legacy JSON queues were
 * already imported, so each is read only once. Rows are read back oldest first in batches of at
 * most 200 and deleted by exact id once acknowledged.
 */
package com.chat.uikit.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** SQLite-backed queue of pending read receipts keyed by owner, channel and channel type. */
public final class ReadReceiptStore extends SQLiteOpenHelper {
    public ReadReceiptStore(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pending_receipts (owner TEXT NOT NULL, channel TEXT NOT NULL, kind INTEGER NOT NULL, message TEXT NOT NULL, PRIMARY KEY(owner, channel, kind, message))");
        // Holds one marker row per imported owner, channel and kind; importLegacyJson checks it
        // before parsing.
        db.execSQL("CREATE TABLE imported_queues (owner TEXT NOT NULL, channel TEXT NOT NULL, kind INTEGER NOT NULL, PRIMARY KEY(owner, channel, kind))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** Imports a legacy JSON queue once per owner, channel and kind; returns false on invalid JSON. */
    public boolean importLegacyJson(String owner, String channel, byte kind, String legacy) {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor seen = db.query("imported_queues", new String[]{"owner"}, "owner=? AND channel=? AND kind=?",
                new String[]{owner, channel, Byte.toString(kind)}, null, null, null, "1")) {
            if (seen.moveToFirst()) {
                return true;
            }
        }
        // The transaction spans the inserts and the marker. A parse failure part way through rolls
        // back the rows already added and writes no marker, so the legacy data is retried later.
        db.beginTransaction();
        try (JsonReader reader = new JsonReader(new StringReader(legacy == null ? "[]" : legacy))) {
            reader.beginArray();
            while (reader.hasNext()) {
                // nextString throws IllegalStateException for elements that are neither strings
                // nor numbers, for example the null in ["a", null]. That lands in the catch and
                // returns false.
                String message = reader.nextString();
                if (message != null && !message.isEmpty()) {
                    // This runs inside the open transaction because enqueue uses the same writable
                    // database.
                    enqueue(owner, channel, kind, message);
                }
            }
            reader.endArray();
            ContentValues marker = new ContentValues();
            marker.put("owner", owner);
            marker.put("channel", channel);
            marker.put("kind", (int) kind);
            db.insertOrThrow("imported_queues", null, marker);
            db.setTransactionSuccessful();
            return true;
        } catch (IOException | IllegalStateException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public void enqueue(String owner, String channel, byte kind, String message) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("channel", channel);
        values.put("kind", (int) kind);
        values.put("message", message);
        // CONFLICT_IGNORE makes a repeated id a no-op, so the first insert keeps its rowid and its
        // place in the queue.
        getWritableDatabase().insertWithOnConflict("pending_receipts", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<String> snapshot(String owner, String channel, byte kind) {
        List<String> result = new ArrayList<>(200);
        // Rows are ordered by rowid, which is insertion order, and limited to 200, so a longer
        // queue needs several snapshot and acknowledge rounds.
        try (Cursor cursor = getReadableDatabase().query("pending_receipts", new String[]{"message"},
                "owner=? AND channel=? AND kind=?", new String[]{owner, channel, Byte.toString(kind)},
                null, null, "rowid ASC", "200")) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }

    public void acknowledge(String owner, String channel, byte kind, List<String> messages) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletes commit together; an exception before setTransactionSuccessful rolls every
        // one back.
        db.beginTransaction();
        try {
            for (String message : messages) {
                db.delete("pending_receipts", "owner=? AND channel=? AND kind=? AND message=?",
                        new String[]{owner, channel, Byte.toString(kind), message});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
