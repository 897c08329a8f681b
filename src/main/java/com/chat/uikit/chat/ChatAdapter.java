/*
 * Backs the chat RecyclerView with a list of message entities kept oldest first. After every
 * change, link() rewrites each entity's previous and next message so cells can shape themselves by
 * their neighbours. Rows are created per view type from WKMsgItemViewManager's provider when one
 * exists, otherwise as a plain text row. Binding sets the side, name, avatar and time before
 * filling the content.
 */
package com.chat.uikit.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.databinding.ChatItemBaseLayoutBinding;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.utils.WKTimeUtils;
import com.chat.uikit.R;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;

/**
 * The chat's rows, oldest first. The view type is the message's content type: a type with a
 * registered cell is drawn by its provider, any other as a plain row of its display text; a
 * withdrawn message (remoteExtra.revoke) is a plain row saying so.
 */
final class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    final List<WKUIChatMsgItemEntity> items = new ArrayList<>();

    /** Adds a new message, or replaces the row of one already shown (same client number). */
    int put(WKMsg msg) {
        // The search on clientMsgNO is linear, so an update costs one pass over the list.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).wkMsg.clientMsgNO, msg.clientMsgNO)) {
                items.get(i).wkMsg = msg;
                // The neighbour links of both adjacent rows point at the old object until they are
                // relinked.
                link();
                notifyItemChanged(i);
                return i;
            }
        }
        items.add(new WKUIChatMsgItemEntity(msg));
        link();
        notifyItemInserted(items.size() - 1);
        // The row before has a new neighbour, so its bubble shape may change.
        if (items.size() > 1) notifyItemChanged(items.size() - 2);
        return items.size() - 1;
    }

    void setAll(List<WKMsg> list) {
        items.clear();
        for (WKMsg msg : list) items.add(new WKUIChatMsgItemEntity(msg));
        link();
        // A full reset, so every row is rebound.
        notifyDataSetChanged();
    }

    /** Rebinds the cells of the crystal gift giftId, whose stored state changed. */
    void refreshGift(String giftId) {
        for (int i = 0; i < items.size(); i++) {
            // Rows match by giftId in the decoded content; every row for that gift is rebound.
            if (items.get(i).wkMsg.baseContentMsgModel instanceof CrystalGiftContent
                    && TextUtils.equals(((CrystalGiftContent) items.get(i).wkMsg.baseContentMsgModel).giftId, giftId)) notifyItemChanged(i);
        }
    }

    private void link() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).previousMsg = i > 0 ? items.get(i - 1).wkMsg : null;
            items.get(i).nextMsg = i + 1 < items.size() ? items.get(i + 1).wkMsg : null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        WKMsg msg = items.get(position).wkMsg;
        // A revoked message gets type -1 whatever its content type, so it does not reuse a cell
        // built for its former type.
        return msg.remoteExtra.revoke == 1 ? -1 : msg.type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ChatItemBaseLayoutBinding binding = ChatItemBaseLayoutBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        WKChatBaseProvider provider = WKMsgItemViewManager.getInstance().getItemProvider(viewType);
        View content = provider == null ? LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, binding.viewContentLayout, false)
                : provider.createView(parent.getContext(), binding.viewContentLayout, WKChatIteMsgFromType.RECEIVED);
        binding.viewContentLayout.addView(content);
        return new Holder(binding, provider, content);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        WKUIChatMsgItemEntity entity = items.get(position);
        WKMsg msg = entity.wkMsg;
        boolean send = TextUtils.equals(msg.fromUID, WKIMApplication.getInstance().getUid());
        WKChatIteMsgFromType from = send ? WKChatIteMsgFromType.SEND : WKChatIteMsgFromType.RECEIVED;
        // Own rows are laid out right to left, which mirrors the avatar and content order.
        holder.binding.viewGroupLayout.setLayoutDirection(send ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Sender names show only for others' messages outside personal chats.
        holder.binding.receivedNameTv.setVisibility(send || msg.channelType == WKChannelType.PERSONAL ? View.GONE : View.VISIBLE);
        holder.binding.receivedNameTv.setText(msg.fromUID);
        holder.binding.avatarView.showAvatar(msg.fromUID, WKChannelType.PERSONAL, null);
        // Stored timestamps are in seconds, so 12 becomes 12000 ms for the formatter.
        holder.binding.messageTimeTv.setText(WKTimeUtils.getInstance().getTimeString(msg.timestamp * 1000));
        if (holder.provider != null) {
            holder.provider.bind(position, holder.content, entity, from);
        } else if (msg.remoteExtra.revoke == 1) {
            ((TextView) holder.content).setText(R.string.chat_msg_revoked);
        } else {
            ((TextView) holder.content).setText(displayContent(msg));
        }
    }

    /** The decoded content's display text; for a type no module registered, the payload's content text. */
    private static String displayContent(WKMsg msg) {
        // A decoded model comes first; the raw JSON is read only when there is none.
        if (msg.baseContentMsgModel != null) return msg.baseContentMsgModel.getDisplayContent();
        try {
            return new JSONObject(msg.content).optString("content");
        } catch (JSONException | NullPointerException e) {
            // Unparseable content shows as an empty row.
            return "";
        }
    }

    /**
     * Keeps the provider and content view chosen at creation, so binding does not look them up
     * again.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final ChatItemBaseLayoutBinding binding;
        final WKChatBaseProvider provider;
        final View content;

        Holder(ChatItemBaseLayoutBinding binding, WKChatBaseProvider provider, View content) {
            super(binding.getRoot());
            this.binding = binding;
            this.provider = provider;
            this.content = content;
        }
    }
}
