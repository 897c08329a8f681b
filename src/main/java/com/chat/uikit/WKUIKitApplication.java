package com.chat.uikit;

import android.content.Context;
import android.text.TextUtils;

import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.ActManagerUtils;
import com.chat.push.service.PushModel;
import com.chat.uikit.utils.PushNotificationHelper;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/**
 * The uikit module's start, called by the Application: keeps the unread count from the IM SDK's
 * store, notifies a message that arrives while no screen is in front, and brings the count to the
 * message notification's badge and to the server. Registers the endpoints the notifications use.
 */
public class WKUIKitApplication {
    // The id PushNotificationHelper.updateMessageBadge looks for.
    private static final int MESSAGE_NOTIFICATION_ID = 1;
    private static final int MENTION_NOTIFICATION_ID = 2;
    private static final WKUIKitApplication INSTANCE = new WKUIKitApplication();
    public int unreadCount;
    private Context context;

    public static WKUIKitApplication getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        unreadCount = 0;
        EndpointManager.getInstance().setMethod("get_logo_resource_int", object -> R.drawable.ic_logo);
        EndpointManager.getInstance().setMethod("cancel_rtc_notification", roomName -> {
            PushNotificationHelper.cancelCall(this.context, (String) roomName);
            return null;
        });
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("uikit_unread", (msg, offline) -> onRefresh(msg));
    }

    private void onRefresh(WKMsg msg) {
        String uid = WKConfig.getInstance().getUid();
        if (TextUtils.isEmpty(uid)) return;
        int count = WKIM.getInstance().getMsgManager().getUnreadCount();
        // A message from another that raised the count has just arrived.
        boolean arrived = count > unreadCount && !uid.equals(msg.fromUID);
        unreadCount = count;
        if (arrived && !ActManagerUtils.getInstance().isForeground()) notify(msg, uid);
        PushNotificationHelper.updateMessageBadge(context, count);
        PushModel.getInstance().registerBadge(count);
    }

    private void notify(WKMsg msg, String uid) {
        WKChannel channel = msg.getChannelInfo();
        String title = !TextUtils.isEmpty(channel.channelRemark) ? channel.channelRemark
                : !TextUtils.isEmpty(channel.channelName) ? channel.channelName : context.getString(R.string.app_name);
        WKMessageContent content = msg.baseContentMsgModel;
        String text = content == null ? context.getString(R.string.new_msg_received) : content.getDisplayContent();
        boolean mention = content != null && (content.mentionAll == 1
                || (content.mentionInfo != null && content.mentionInfo.uids != null && content.mentionInfo.uids.contains(uid)));
        if (mention) PushNotificationHelper.INSTANCE.notifyMention(context, MENTION_NOTIFICATION_ID, title, text);
        else PushNotificationHelper.INSTANCE.notifyMessage(context, MESSAGE_NOTIFICATION_ID, title, text, true, true);
    }
}
