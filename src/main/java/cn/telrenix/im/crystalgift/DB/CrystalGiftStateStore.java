/*
 * Stores, per gift and message, a status code and a status name in a SharedPreferences file named
 * after the signed-in uid. getState returns null when nothing has been saved for a pair, and save
 * overwrites whatever was stored before.
 */
package cn.telrenix.im.crystalgift.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;

import cn.telrenix.im.crystalgift.entity.CrystalGiftState;

/**
 * The final states of gifts as this user saw them, per gift and message, kept on the device for
 * the signed-in uid.
 */
public class CrystalGiftStateStore {
    private static final CrystalGiftStateStore INSTANCE = new CrystalGiftStateStore();

    public static CrystalGiftStateStore getInstance() {
        return INSTANCE;
    }

    /**
     * The file is looked up on each call, so after the uid changes, reads and writes go to that
     * user's file.
     */
    private SharedPreferences sp() {
        return WKBaseApplication.getInstance().getContext()
                .getSharedPreferences("crystal_gift_state_" + WKConfig.getInstance().getUid(), Context.MODE_PRIVATE);
    }

    /**
     * The gift id's length comes first so that different pairs never share a key. For example,
     * ("ab","c") gives "2:abc" and ("a","bc") gives "1:abc".
     */
    private static String key(String giftId, String messageId) {
        return giftId.length() + ":" + giftId + messageId;
    }

    public CrystalGiftState getState(String giftId, String messageId) {
        SharedPreferences sp = sp();
        String key = key(giftId, messageId);
        // Only the status key decides whether a state exists. A stored name with no status still
        // returns null.
        if (!sp.contains("status:" + key)) return null;
        CrystalGiftState state = new CrystalGiftState();
        state.status = sp.getInt("status:" + key, 0);
        state.statusName = sp.getString("name:" + key, "");
        return state;
    }

    public void save(String giftId, int status, String statusName, String messageId) {
        String key = key(giftId, messageId);
        // apply writes to disk in the background, but a later getState in the same process already
        // sees the values.
        sp().edit().putInt("status:" + key, status).putString("name:" + key, statusName).apply();
    }
}
