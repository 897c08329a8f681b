/*
 * Renders message search hits, highlighting the search key in each message's display text and
 * showing the sender's avatar and name. The sender comes from the message's channel, and the raw
 * sender uid is the fallback when there is no channel. setSearchKey swaps the key and rebinds
 * every visible row so the highlights follow the new key.
 */
package com.chat.advanced.ui.search;

import android.text.SpannableString;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.advanced.R;
import com.chat.base.ui.Theme;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.ChatUrlSpans;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKTimeUtils;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.util.List;

public class ResultAdapter extends BaseQuickAdapter<WKMsg, BaseViewHolder> {
    private String searchKey;

    public ResultAdapter(String searchKey, List<WKMsg> data) {
        super(R.layout.item_search_esult_layout, data);
        this.searchKey = searchKey;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, WKMsg wkMsg) {
        WKMessageContent baseContentMsgModel = wkMsg.baseContentMsgModel;
        // Missing or empty display text clears the field instead of running the highlighter.
        if (baseContentMsgModel != null && !TextUtils.isEmpty(wkMsg.baseContentMsgModel.getDisplayContent())) {
            SpannableString spannableString = StringUtils.findSearch(Theme.colorAccent, wkMsg.baseContentMsgModel.getDisplayContent(), searchKey);
            baseViewHolder.setText(R.id.contentTv, spannableString);
            // Link spans are applied after the highlighted text is set, so both show in the field.
            ChatUrlSpans.apply(baseViewHolder.getView(R.id.contentTv), Theme.colorAccent);
        } else
            baseViewHolder.setText(R.id.contentTv, "");
        AvatarView avatarView = baseViewHolder.getView(R.id.avatarView);
        WKChannel channel = wkMsg.getFrom();
        if (channel != null) {
            avatarView.showAvatar(channel);
        } else {
            avatarView.showAvatar(wkMsg.fromUID, WKChannelType.PERSONAL,"");
        }

        // Seconds are multiplied by a long 1000 to get milliseconds, for example 60 gives 60000,
        // and the long operand avoids int overflow.
        baseViewHolder.setText(R.id.timeTv, WKTimeUtils.getInstance().getTimeString(wkMsg.timestamp * 1000L));
        String name;
        if (channel == null) {
            name = wkMsg.fromUID;
        } else {
            // The remark is preferred over the channel name whenever it is non-empty.
            if (TextUtils.isEmpty(channel.channelRemark)) name = channel.channelName;
            else name = channel.channelRemark;
        }
        // A null name, from a null uid or channel name, is shown as an empty string.
        baseViewHolder.setText(R.id.fromNameTv, name == null ? "" : name);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        // Only the key changes, not the data, so every row is rebound to redraw its highlights.
        notifyItemRangeChanged(0, getItemCount());
    }
}
