package com.chat.base.msgitem;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.chat.base.R;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.utils.WKDialogUtils;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.Collections;

/**
 * A chat cell for one message content type (getItemViewType). The chat list inflates the cell
 * once per row through getChatViewItem and binds each message through setData.
 */
public abstract class WKChatBaseProvider {
    protected Context context;

    protected abstract View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from);

    protected abstract void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from);

    public abstract int getItemViewType();

    /** Called when a neighbour changed, so the bubble's shape is drawn again. */
    public void resetCellBackground(View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from) {
    }

    public final View createView(Context context, ViewGroup parentView, WKChatIteMsgFromType from) {
        this.context = context;
        return getChatViewItem(parentView, from);
    }

    public final void bind(int adapterPosition, View view, WKUIChatMsgItemEntity entity, WKChatIteMsgFromType from) {
        context = view.getContext();
        setData(adapterPosition, view, entity, from);
    }

    /** A bubble's place in the run of messages from one sender. */
    public WKMsgBgType getMsgBgType(WKMsg previousMsg, WKMsg msg, WKMsg nextMsg) {
        boolean samePrevious = sameSender(previousMsg, msg);
        boolean sameNext = sameSender(nextMsg, msg);
        if (samePrevious && sameNext) return WKMsgBgType.center;
        if (samePrevious) return WKMsgBgType.bottom;
        if (sameNext) return WKMsgBgType.top;
        return WKMsgBgType.single;
    }

    private static boolean sameSender(WKMsg other, WKMsg msg) {
        return other != null && msg != null && TextUtils.equals(other.fromUID, msg.fromUID);
    }

    /** Long press on the bubble: copy the message's text. */
    protected void addLongClick(View view, WKUIChatMsgItemEntity uiChatMsgItemEntity) {
        WKDialogUtils.getInstance().setViewLongClickPopup(view, Collections.singletonList(
                new PopupMenuItem(view.getContext().getString(R.string.copy), 0, () -> {
                    WKMsg msg = uiChatMsgItemEntity.wkMsg;
                    String text = msg.baseContentMsgModel == null ? "" : msg.baseContentMsgModel.getDisplayContent();
                    ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
                })));
    }
}
