/*
 * Singleton for chat message calls. readedMsg posts the channel id, channel type and message ids
 * as JSON to the read-receipt endpoint. syncExtraMsg hands the signed-in uid and a scope for the
 * channel to one shared ExtraMessageSync. That object's scheduler runs deferred and immediate work
 * on the main looper.
 */
package com.chat.uikit.message;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;

import java.util.List;

/** The chat's message calls: read receipts, and the extra-message sync of an open channel. */
public class MsgModel extends WKBaseModel {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * later posts the runnable with a delay on the main Handler and returns a Cancel bound to that
     * runnable. execute posts it with no delay, so work handed to the scheduler runs on the main
     * thread.
     */
    private final ExtraMessageSync<WKSyncExtraMsg> extraSync = new ExtraMessageSync<>(new ExtraMessageSync.Scheduler() {
        @Override
        public ExtraMessageSync.Cancel later(Runnable runnable, long milliseconds) {
            MAIN.postDelayed(runnable, milliseconds);
            // removeCallbacks matches the runnable instance, so cancelling drops only this posted
            // task and only if it has not run yet.
            return () -> MAIN.removeCallbacks(runnable);
        }

        @Override
        public void execute(Runnable runnable) {
            MAIN.post(runnable);
        }
    });

    private MsgModel() {
    }

    private static class Holder {
        private static final MsgModel INSTANCE = new MsgModel();
    }

    public static MsgModel getInstance() {
        return Holder.INSTANCE;
    }

    /** Brings the channel's revokes and read counts into the local store, for the signed-in uid. */
    public void syncExtraMsg(String channelID, byte channelType) {
        // The uid is read at call time, so a sync uses whoever is signed in then.
        extraSync.request(WKConfig.getInstance().getUid(), channelID, channelType, new ExtraMessageSyncScope(channelID, channelType));
    }

    public void readedMsg(String channelID, byte channelType, List<String> messageIDs, IRequestResultListener<CommonResponse> listener) {
        JSONObject body = new JSONObject();
        body.put("channel_id", channelID);
        body.put("channel_type", channelType);
        body.put("message_ids", messageIDs);
        request(createService(MsgService.class).readedMsg(body), listener);
    }
}
