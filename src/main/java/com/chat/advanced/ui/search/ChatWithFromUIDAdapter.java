/*
 * Renders a list of messages from one sender: every row shows the name and avatar key given to the
 * constructor, while the text, time and avatar uid come from each message, with the second-based
 * timestamp multiplied by 1000 to get milliseconds.
 */
package com.chat.advanced.ui.search;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.advanced.R;
import com.chat.base.ui.Theme;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.ChatUrlSpans;
import com.chat.base.utils.WKTimeUtils;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

public class ChatWithFromUIDAdapter extends BaseQuickAdapter<WKMsg, BaseViewHolder> {
    /**
     * The same value is shown on every row.
     */
    String name;
    String avatarKey;

    public ChatWithFromUIDAdapter(String name, String avatarKey) {
        super(R.layout.item_chat_with_fromuid_layout);
        this.name = name;
        this.avatarKey=avatarKey;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, WKMsg wkMsg) {
        WKMessageContent baseContentMsgModel = wkMsg.baseContentMsgModel;
        // A message without content gets an empty text, so a recycled row does not keep the
        // previous row's text.
        if (baseContentMsgModel != null) {
            baseViewHolder.setText(R.id.contentTv, baseContentMsgModel.getDisplayContent());
            ChatUrlSpans.apply(baseViewHolder.getView(R.id.contentTv), Theme.colorAccent);
        } else baseViewHolder.setText(R.id.contentTv, "");
        ((TextView) baseViewHolder.getView(R.id.timeTv)).setText(WKTimeUtils.getInstance().getTimeString(wkMsg.timestamp * 1000L));
        baseViewHolder.setText(R.id.nameTv, name);
        AvatarView avatarView = baseViewHolder.getView(R.id.avatarView);
        // The avatar is looked up by the message's sender uid as a personal channel, using the
        // constructor's avatar key.
        avatarView.showAvatar(wkMsg.fromUID, WKChannelType.PERSONAL,avatarKey);
    }
}
