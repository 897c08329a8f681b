/*
 * Chat screen for one channel. setTitle reads the channel from the intent, initData loads the
 * stored messages into ChatAdapter, and a per-instance IM listener adds or replaces rows as
 * messages change. Messages from others are queued in ReadReceiptOutbox and sent one batch at a
 * time, only while the screen is resumed, and they leave the queue only after the server accepts
 * them. The scroll listener's two flags decide whether a new row pulls the list to its end.
 */
package com.chat.uikit.chat;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftChanged;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.databinding.ActChatLayoutBinding;
import com.chat.uikit.message.MsgModel;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.List;

import cn.telrenix.im.crystalgift.dialog.SendCrystalGiftDialog;

/**
 * One channel's chat (extras channelId, channelType): its messages from the local store, new ones
 * as they arrive, read receipts for the messages of others that it shows in front, and a crystal
 * gift's new state (endpoint refresh_crystal_gift).
 */
public class ChatActivity extends WKBaseActivity<ActChatLayoutBinding> {
    private final ChatAdapter adapter = new ChatAdapter();
    /**
     * The identity hash makes the key differ for each instance, so two open chat screens do not
     * replace each other's listener.
     */
    private final String listenerKey = "chat_activity_" + System.identityHashCode(this);
    private String channelId;
    private byte channelType;
    private boolean scrolledUp;
    private boolean dragging;
    private boolean flushing;

    @Override
    protected ActChatLayoutBinding getViewBinding() {
        return ActChatLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        // channelId and channelType are first set here; the other setup methods read them.
        channelId = getIntent().getStringExtra("channelId");
        channelType = getIntent().getByteExtra("channelType", WKChannelType.PERSONAL);
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(channelId, channelType);
        String title = channel == null ? null : !TextUtils.isEmpty(channel.channelRemark) ? channel.channelRemark : channel.channelName;
        titleTv.setText(TextUtils.isEmpty(title) ? channelId : title);
    }

    /** A personal chat's title bar opens the crystal-gift send dialog. */
    @Override
    protected String getRightTvText(TextView textView) {
        return channelType == WKChannelType.PERSONAL ? "红包" : "";
    }

    @Override
    protected void rightLayoutClick() {
        if (channelType == WKChannelType.PERSONAL) new SendCrystalGiftDialog(this, new WKChannel(channelId, channelType)).show();
    }

    @Override
    protected void initView() {
        // Only personal chats show the gift button, matching the checks in getRightTvText and
        // rightLayoutClick.
        if (channelType == WKChannelType.PERSONAL) showTitleRightView();
        initAdapter(wkVBinding.chatRv, adapter);
    }

    @Override
    protected void initListener() {
        wkVBinding.chatRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                dragging = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // True while the list can still scroll down, that is, while the last row is not
                // fully in view.
                scrolledUp = recyclerView.canScrollVertically(1);
            }
        });
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener(listenerKey, (msg, offline) -> {
            if (!TextUtils.equals(msg.channelID, channelId) || msg.channelType != channelType) return;
            // Whether to follow the end is taken from the scroll state before the row is added.
            boolean follow = ChatTailPolicy.followTail(scrolledUp, dragging);
            adapter.put(msg);
            if (follow) wkVBinding.chatRv.scrollToPosition(adapter.getItemCount() - 1);
            // Receipts are queued even in the background; onResume sends them later.
            enqueueReceipt(msg);
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
            // Only a resumed screen sends receipts and marks the channel read, so messages that
            // arrive behind another screen stay unread.
            flushReceipts();
            WKIM.getInstance().getMsgManager().markRead(channelId, channelType);
        });
        // This is registered under a global name, so the latest registration wins.
        EndpointManager.getInstance().setMethod("refresh_crystal_gift", changed -> {
            adapter.refreshGift(((CrystalGiftChanged) changed).giftId);
            return null;
        });
    }

    @Override
    protected void initData() {
        List<WKMsg> list = WKIM.getInstance().getMsgManager().getWithChannel(channelId, channelType);
        adapter.setAll(list);
        // The list starts at the newest message, since items are kept oldest first.
        if (!list.isEmpty()) wkVBinding.chatRv.scrollToPosition(list.size() - 1);
        for (WKMsg msg : list) enqueueReceipt(msg);
        MsgModel.getInstance().syncExtraMsg(channelId, channelType);
    }

    private void enqueueReceipt(WKMsg msg) {
        // Own messages need no receipt.
        if (!TextUtils.equals(msg.fromUID, WKIMApplication.getInstance().getUid()))
            ReadReceiptOutbox.enqueue(channelId, channelType, msg.messageID);
    }

    /** Sends the queued receipts; they leave the queue only once the server took them. */
    private void flushReceipts() {
        // At most one readedMsg request is in flight; later calls return here, and the success
        // path picks up whatever was queued meanwhile.
        if (flushing) return;
        List<String> queued = ReadReceiptOutbox.snapshot(channelId, channelType);
        if (queued.isEmpty()) return;
        flushing = true;
        MsgModel.getInstance().readedMsg(channelId, channelType, queued, new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                // Only the ids that were actually sent are removed, so ids queued during the
                // request survive for the next round.
                ReadReceiptOutbox.acknowledge(channelId, channelType, queued);
                flushing = false;
                if (!isDestroyed()) flushReceipts();
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure nothing leaves the queue; the next resume or arriving message tries
                // again.
                flushing = false;
            }
        });
    }

    /** What the chat shows in front is read: the unread count and its badge fall, its receipts leave. */
    @Override
    protected void onResume() {
        super.onResume();
        WKIM.getInstance().getMsgManager().markRead(channelId, channelType);
        flushReceipts();
    }

    @Override
    protected void onDestroy() {
        WKIM.getInstance().getMsgManager().removeRefreshMsgListener(listenerKey);
        EndpointManager.getInstance().remove("refresh_crystal_gift");
        super.onDestroy();
    }
}
