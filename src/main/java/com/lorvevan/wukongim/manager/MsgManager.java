/*
 * Local message store and message flow of the IM SDK. Outgoing messages are inserted as sending,
 * shown to refresh listeners, then sent. The send ack then writes the server id, sequence and
 * final status onto the same row, matched by client_seq. Incoming packets are either dispatched as
 * CMDs or inserted once by client number. Every change is re-read from the database and passed to
 * refresh listeners on the main thread. Reads decode content through the registry of content
 * classes filled by registerContentMsg, so a type must be registered before its messages are read
 * for its model to appear.
 */
package com.lorvevan.wukongim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.db.WKDBHelper;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;
import com.lorvevan.wukongim.interfaces.IRefreshMsg;
import com.lorvevan.wukongim.message.ConnectionHolder;
import com.lorvevan.wukongim.msgmodel.WKMentionInfo;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.utils.DateUtils;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import wkim.protocol.RecvPacket;
import wkim.protocol.SendAckPacket;
import wkim.protocol.SendPacket;

/// Messages: the local store, sending through the connection, and the registry of content types.
public class MsgManager extends BaseManager {
    /**
     * Payload type that marks a command. Such packets are dispatched and never stored.
     */
    public static final int CMD_TYPE = 99;
    private static final MsgManager INSTANCE = new MsgManager();
    /**
     * The column order fixes the indices toMsg reads, 0 to 17. The readed column is not selected.
     */
    private static final String COLUMNS = "client_seq, client_msg_no, message_id, message_seq, channel_id, channel_type, from_uid,"
            + " timestamp, type, content, status, flame, viewed, viewed_at, revoke, revoker, readed_count, extra_version";
    /**
     * Maps each type code to its content class. Registering a second class with the same type
     * replaces the first.
     */
    private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new ConcurrentHashMap<>();
    /**
     * Keyed by caller, so registering again under the same key replaces the old listener.
     */
    private final Map<String, IRefreshMsg> refreshListeners = new ConcurrentHashMap<>();

    public static MsgManager getInstance() {
        return INSTANCE;
    }

    /// Registers a content class under the type its no-arg constructor sets; modules call this for their own types.
    public void registerContentMsg(Class<? extends WKMessageContent> contentClass) {
        // Builds one throwaway instance only to learn its type. A class without a public no-arg
        // constructor fails here with IllegalArgumentException.
        contentTypes.put(newContent(contentClass).type, contentClass);
    }

    private static WKMessageContent newContent(Class<? extends WKMessageContent> contentClass) {
        try {
            // getConstructor finds public constructors only.
            return contentClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(contentClass.getName(), e);
        }
    }

    public void addOnRefreshMsgListener(String key, IRefreshMsg listener) {
        refreshListeners.put(key, listener);
    }

    public void removeRefreshMsgListener(String key) {
        refreshListeners.remove(key);
    }

    private void refresh(WKMsg msg) {
        // A null message, for example one not found after an update, is skipped. offline is always
        // false from this path.
        if (msg != null) runOnMainThread(() -> {
            for (IRefreshMsg listener : refreshListeners.values()) listener.onRefresh(msg, false);
        });
    }

    public WKMsg getWithClientMsgNO(String clientMsgNo) {
        // A null client number returns null instead of being bound as a query argument.
        return clientMsgNo == null ? null : query("client_msg_no=?", clientMsgNo);
    }

    public WKMsg getWithMessageID(String messageID) {
        // Rows still waiting for their ack have message_id "", so an empty id returns null rather
        // than matching one of them.
        return TextUtils.isEmpty(messageID) ? null : query("message_id=?", messageID);
    }

    /// A channel's messages, oldest first.
    public List<WKMsg> getWithChannel(String channelID, byte channelType) {
        List<WKMsg> list = new ArrayList<>();
        // client_seq breaks ties between messages in the same second, keeping send order.
        try (Cursor c = WKDBHelper.db().rawQuery("SELECT " + COLUMNS + " FROM message WHERE channel_id=? AND channel_type=? ORDER BY timestamp, client_seq",
                new String[]{channelID, String.valueOf(channelType)})) {
            while (c.moveToNext()) list.add(toMsg(c));
        }
        return list;
    }

    /// Protected media opens only for a message still in this uid's store, not revoked and not a viewed flame message.
    public boolean canAccessMessageMedia(WKMsg msg) {
        // Decides on the stored copy, not on the caller's fields. For example, a flame message
        // with viewed set to 1 in the store returns false even if the caller's object still shows
        // viewed 0.
        WKMsg stored = msg == null ? null : getWithClientMsgNO(msg.clientMsgNO);
        return stored != null && stored.remoteExtra.revoke == 0 && !(stored.flame == 1 && stored.viewed == 1);
    }

    public void sendMessage(WKMessageContent content, WKMsgSetting setting, String channelID, byte channelType) {
        JSONObject json = content.encodeMsg();
        try {
            // The type is added only when encodeMsg left it out, so a content class may set its
            // own.
            if (!json.has("type")) json.put("type", content.type);
            // Writes a mention object only when all is set or mention info exists. A null uid list
            // becomes an empty array, and toMsg reads the same shape back.
            if (content.mentionAll == 1 || content.mentionInfo != null) json.put("mention", new JSONObject().put("all", content.mentionAll)
                    .put("uids", new JSONArray(content.mentionInfo == null || content.mentionInfo.uids == null ? List.of() : content.mentionInfo.uids)));
        } catch (JSONException ignored) {
        }
        ContentValues values = new ContentValues();
        // A random UUID without dashes, 32 hex characters, that identifies the message before the
        // server assigns an id.
        String clientMsgNo = UUID.randomUUID().toString().replace("-", "");
        values.put("client_msg_no", clientMsgNo);
        // Stays empty until a successful ack fills it.
        values.put("message_id", "");
        values.put("message_seq", 0);
        values.put("channel_id", channelID);
        values.put("channel_type", channelType);
        values.put("from_uid", WKIMApplication.getInstance().getUid());
        values.put("timestamp", DateUtils.getInstance().getCurrentSeconds());
        values.put("type", content.type);
        values.put("content", json.toString());
        values.put("status", WKMsg.STATUS_SENDING);
        values.put("flame", 0);
        // With INTEGER PRIMARY KEY AUTOINCREMENT, the returned rowid is the client_seq, the value
        // onSendAck later matches on.
        long clientSeq = WKDBHelper.db().insert("message", null, values);
        SendPacket packet = new SendPacket();
        packet.clientSeq = (int) clientSeq;
        packet.clientMsgNo = clientMsgNo;
        packet.channelID = channelID;
        packet.channelType = channelType;
        packet.payload = json.toString();
        // The refresh comes before the send, so listeners show the message as sending before any
        // ack can arrive.
        refresh(getWithClientMsgNO(clientMsgNo));
        ConnectionHolder.connection.send(packet);
    }

    public void updateViewedAt(int viewed, long viewedAt, String clientMsgNo) {
        ContentValues values = new ContentValues();
        values.put("viewed", viewed);
        values.put("viewed_at", viewedAt);
        // Matched by client number. Listeners then see the new viewed state, which
        // canAccessMessageMedia also reads.
        WKDBHelper.db().update("message", values, "client_msg_no=?", new String[]{clientMsgNo});
        refresh(getWithClientMsgNO(clientMsgNo));
    }

    /// Messages from others not yet read (a revoked one needs no reading).
    public int getUnreadCount() {
        // Counts across every channel. A message is unread while readed is 0, unless it is revoked
        // or was sent by the current uid.
        try (Cursor c = WKDBHelper.db().rawQuery("SELECT COUNT(*) FROM message WHERE readed=0 AND revoke=0 AND from_uid<>?",
                new String[]{WKIMApplication.getInstance().getUid()})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /// Marks the channel's messages read; each one marked is refreshed, so listeners see the unread count fall.
    public void markRead(String channelID, byte channelType) {
        String[] args = {channelID, String.valueOf(channelType)};
        List<String> marked = new ArrayList<>();
        // The client numbers are collected before the update, because afterwards the readed=0
        // filter would no longer find those rows to refresh.
        try (Cursor c = WKDBHelper.db().rawQuery("SELECT client_msg_no FROM message WHERE readed=0 AND channel_id=? AND channel_type=?", args)) {
            while (c.moveToNext()) marked.add(c.getString(0));
        }
        ContentValues values = new ContentValues();
        values.put("readed", 1);
        // Sets readed=1 on exactly the rows the query just listed, so a second call on the same
        // channel marks and refreshes nothing.
        WKDBHelper.db().update("message", values, "readed=0 AND channel_id=? AND channel_type=?", args);
        for (String clientMsgNo : marked) refresh(getWithClientMsgNO(clientMsgNo));
    }

    public long getMsgExtraMaxVersionWithChannel(String channelID, byte channelType) {
        // The highest extra_version among the channel's stored messages.
        try (Cursor c = WKDBHelper.db().rawQuery("SELECT MAX(extra_version) FROM message WHERE channel_id=? AND channel_type=?",
                new String[]{channelID, String.valueOf(channelType)})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /// Saves the extras of one channel in one transaction; false when the store refused them.
    public boolean saveRemoteExtraMsgChecked(WKChannel channel, List<WKSyncExtraMsg> list) {
        SQLiteDatabase db = WKDBHelper.db();
        // Every update in the list commits together or none does.
        db.beginTransaction();
        try {
            for (WKSyncExtraMsg extra : list) {
                ContentValues values = new ContentValues();
                values.put("revoke", extra.revoke);
                values.put("revoker", extra.revoker == null ? "" : extra.revoker);
                values.put("readed_count", extra.readed_count);
                values.put("extra_version", extra.extra_version);
                // Matches by server id within the given channel. An extra for a message not stored
                // here updates no row and raises no error.
                db.update("message", values, "message_id=? AND channel_id=? AND channel_type=?",
                        new String[]{extra.message_id, channel.channelID, String.valueOf(channel.channelType)});
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            WKLoggerUtils.getInstance().e("MsgManager", "save extras failed: " + e);
            // Returning here skips setTransactionSuccessful, so the finally block rolls every
            // update back.
            return false;
        } finally {
            db.endTransaction();
        }
        // Listeners are told only after the transaction ends, so they read committed rows. Ids
        // that match nothing give null, which refresh skips.
        for (WKSyncExtraMsg extra : list) refresh(getWithMessageID(extra.message_id));
        return true;
    }

    /// The server's ack gives the sent message its id and sequence.
    public void onSendAck(SendAckPacket ack) {
        ContentValues values = new ContentValues();
        // Only reason code 1 counts as success. Any other code marks the row failed and leaves its
        // id empty and its sequence 0.
        values.put("status", ack.reasonCode == 1 ? WKMsg.STATUS_SUCCESS : WKMsg.STATUS_FAIL);
        if (ack.reasonCode == 1) {
            values.put("message_id", ack.messageID);
            values.put("message_seq", ack.messageSeq);
        }
        // The ack's clientSeq is the rowid that sendMessage put in the packet.
        String[] seq = {String.valueOf(ack.clientSeq)};
        WKDBHelper.db().update("message", values, "client_seq=?", seq);
        refresh(query("client_seq=?", seq[0]));
    }

    /// A received packet is a CMD (type 99) or a message, stored once by its client number.
    public void onReceived(RecvPacket packet) {
        JSONObject json;
        try {
            // A payload that is not JSON is logged and dropped, and nothing is stored.
            json = new JSONObject(packet.payload);
        } catch (JSONException e) {
            WKLoggerUtils.getInstance().e("MsgManager", "bad payload " + packet.messageID);
            return;
        }
        int type = json.optInt("type");
        // A command goes to CMDManager, which calls only the listener registered under its "cmd"
        // key.
        if (type == CMD_TYPE) {
            CMDManager.getInstance().dispatch(new WKCMD(json.optString("cmd"), json.optJSONObject("param")));
            return;
        }
        ContentValues values = new ContentValues();
        values.put("client_msg_no", packet.clientMsgNo);
        values.put("message_id", packet.messageID);
        values.put("message_seq", packet.messageSeq);
        values.put("channel_id", packet.channelID);
        values.put("channel_type", packet.channelType);
        values.put("from_uid", packet.fromUID);
        values.put("timestamp", packet.timestamp);
        values.put("type", type);
        values.put("content", packet.payload);
        values.put("status", WKMsg.STATUS_SUCCESS);
        // The flame flag comes from the payload, with 0 when absent.
        values.put("flame", json.optInt("flame"));
        // CONFLICT_IGNORE returns -1 when the client number is already stored, so a packet
        // delivered twice is neither inserted nor refreshed a second time.
        if (WKDBHelper.db().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1)
            refresh(getWithClientMsgNO(packet.clientMsgNo));
    }

    private WKMsg query(String where, String arg) {
        // Callers pass fixed where fragments, and the value is always bound as an argument.
        try (Cursor c = WKDBHelper.db().rawQuery("SELECT " + COLUMNS + " FROM message WHERE " + where, new String[]{arg})) {
            return c.moveToFirst() ? toMsg(c) : null;
        }
    }

    /**
     * Reads columns by position, so any change to COLUMNS must be matched here.
     */
    private WKMsg toMsg(Cursor c) {
        WKMsg msg = new WKMsg();
        msg.clientSeq = c.getInt(0);
        msg.clientMsgNO = c.getString(1);
        msg.messageID = c.getString(2);
        msg.messageSeq = c.getLong(3);
        msg.channelID = c.getString(4);
        msg.channelType = (byte) c.getInt(5);
        msg.fromUID = c.getString(6);
        msg.timestamp = c.getLong(7);
        msg.type = c.getInt(8);
        msg.content = c.getString(9);
        msg.status = c.getInt(10);
        msg.flame = c.getInt(11);
        msg.viewed = c.getInt(12);
        msg.viewedAt = c.getLong(13);
        msg.remoteExtra.revoke = c.getInt(14);
        msg.remoteExtra.revoker = c.getString(15);
        msg.remoteExtra.readedCount = c.getInt(16);
        msg.remoteExtra.extraVersion = c.getLong(17);
        // A type with no registered class leaves the decoded model null.
        Class<? extends WKMessageContent> contentClass = contentTypes.get(msg.type);
        if (contentClass != null) {
            try {
                JSONObject json = new JSONObject(msg.content);
                // A fresh instance per message, so decoded models never share state.
                msg.baseContentMsgModel = newContent(contentClass).decodeMsg(json);
                // Restores the mention shape that sendMessage writes. A missing uids array gives
                // an empty list.
                JSONObject mention = json.optJSONObject("mention");
                if (mention != null) {
                    msg.baseContentMsgModel.mentionAll = mention.optInt("all");
                    msg.baseContentMsgModel.mentionInfo = new WKMentionInfo();
                    msg.baseContentMsgModel.mentionInfo.uids = new ArrayList<>();
                    JSONArray uids = mention.optJSONArray("uids");
                    for (int i = 0; uids != null && i < uids.length(); i++) msg.baseContentMsgModel.mentionInfo.uids.add(uids.optString(i));
                }
            } catch (JSONException e) {
                // When the stored content is not JSON, the error is logged and the message is
                // still returned, with its row fields and no decoded model.
                WKLoggerUtils.getInstance().e("MsgManager", "bad content " + msg.clientMsgNO);
            }
        }
        return msg;
    }
}
