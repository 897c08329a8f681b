/*
 * Keeps channel info in the local channel table and refreshes it from the app server. Reads go
 * straight to the database. fetchChannelInfo runs an asynchronous HTTP call whose reply is written
 * back through save. save is the single write path: it makes sure the row exists before it sets
 * columns, so callers never have to insert first.
 */
package com.lorvevan.wukongim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.chat.base.config.WKApiConfig;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.db.WKDBHelper;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChannelManager extends BaseManager {
    private static final ChannelManager INSTANCE = new ChannelManager();
    /**
     * One client shared by all fetches, so they reuse its connection pool.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    public static ChannelManager getInstance() {
        return INSTANCE;
    }

    public WKChannel getChannel(String channelID, byte channelType) {
        // A null id returns null at once instead of being passed as a query argument.
        if (channelID == null) return null;
        try (Cursor c = WKDBHelper.db().rawQuery("SELECT channel_name, channel_remark, avatar, avatar_cache_key, receipt FROM channel WHERE channel_id=? AND channel_type=?",
                new String[]{channelID, String.valueOf(channelType)})) {
            // No stored row gives null. WKMsg.getChannelInfo is the caller that turns that into a
            // bare channel.
            if (!c.moveToFirst()) return null;
            WKChannel channel = new WKChannel(channelID, channelType);
            channel.channelName = c.getString(0);
            channel.channelRemark = c.getString(1);
            channel.avatar = c.getString(2);
            channel.avatarCacheKey = c.getString(3);
            channel.receipt = c.getInt(4);
            return channel;
        }
    }

    public void updateAvatarCacheKey(String channelID, byte channelType, String avatarCacheKey) {
        ContentValues values = new ContentValues();
        values.put("avatar_cache_key", avatarCacheKey);
        // Goes through save, so a cache key can be set before any other info for the channel is
        // stored.
        save(channelID, channelType, values);
    }

    /// Refreshes the stored channel from the app server: GET {baseUrl}channels/{channel_id}?channel_type=N.
    public void fetchChannelInfo(String channelID, byte channelType) {
        // The uid and token are read when the call is built, so the request carries the session
        // that was active at that moment.
        WKIMApplication app = WKIMApplication.getInstance();
        Request request = new Request.Builder()
                .url(HttpUrl.get(WKApiConfig.baseUrl).newBuilder().addPathSegment("channels").addPathSegment(channelID)
                        .addQueryParameter("channel_type", String.valueOf(channelType)).build())
                .header("uid", app.getUid()).header("token", app.getToken()).build();
        // The callbacks run on an OkHttp worker thread, so save writes the database off the main
        // thread.
        HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only logs, and the stored row stays as it was.
                WKLoggerUtils.getInstance().e("ChannelManager", "fetch channel failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try-with-resources closes the response on every path, including the early
                // return.
                try (Response r = response) {
                    // A non-2xx reply changes nothing.
                    if (!r.isSuccessful()) return;
                    JSONObject json = new JSONObject(r.body().string());
                    ContentValues values = new ContentValues();
                    // optString and optInt give "" and 0 for missing keys, so those columns are
                    // overwritten with empty values. avatar_cache_key is not touched by a fetch.
                    values.put("channel_name", json.optString("name"));
                    values.put("channel_remark", json.optString("remark"));
                    values.put("avatar", json.optString("avatar"));
                    values.put("receipt", json.optInt("receipt"));
                    save(channelID, channelType, values);
                } catch (JSONException e) {
                    // A body that is not JSON is logged with the channel id and nothing is saved.
                    WKLoggerUtils.getInstance().e("ChannelManager", "bad channel info " + channelID);
                }
            }
        });
    }

    /// Inserts the channel row if missing, then sets the given columns.
    void save(String channelID, byte channelType, ContentValues values) {
        // Always uses the current uid's database, so a reply that arrives after an account switch
        // writes into the new account's file.
        SQLiteDatabase db = WKDBHelper.db();
        String[] key = {channelID, String.valueOf(channelType)};
        // The insert only ensures the row exists, since the composite key makes a repeat a no-op.
        // The update then sets just the given columns, leaving the others as stored.
        db.execSQL("INSERT OR IGNORE INTO channel (channel_id, channel_type) VALUES (?, ?)", key);
        db.update("channel", values, "channel_id=? AND channel_type=?", key);
    }
}
