/*
 * Binds matched messages to search result rows. Each row shows the message's display content with
 * the search key highlighted and URL spans applied, the sender's avatar, a formatted time and a
 * sender name. setSearchKey swaps the key and rebinds every row, so the highlights follow the new
 * query without rebuilding the list.
 */
package com.chat.uikit.search;

import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.ui.Theme;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.ChatUrlSpans;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKTimeUtils;
import com.chat.uikit.R;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.List;

public class SearchMsgResultAdapter extends BaseQuickAdapter<WKMsg, BaseViewHolder> {
    /**
     * Read by convert on every bind; it is not final because setSearchKey replaces it.
     */
    private String searchKey;

    public SearchMsgResultAdapter(String key, List<WKMsg> msgList) {
        super(R.layout.item_search_msg_result_layout, msgList);
        this.searchKey = key;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, WKMsg msg) {
        //显示内容
        if (!TextUtils.isEmpty(msg.baseContentMsgModel.getDisplayContent())) {
            // findSearch colors matches of searchKey in Theme.colorAccent; ChatUrlSpans is applied
            // only after setText, so it works on the highlighted text.
            SpannableString contentStr = StringUtils.findSearch(Theme.colorAccent, msg.baseContentMsgModel.getDisplayContent(), searchKey);
            baseViewHolder.setText(R.id.contentTv, contentStr);
            ChatUrlSpans.apply(baseViewHolder.getView(R.id.contentTv), Theme.colorAccent);
        } else {
            // Empty content clears the text, so a recycled row doesn't keep the previous message's
            // content.
            baseViewHolder.setText(R.id.contentTv, "");
        }
        AvatarView avatarView = baseViewHolder.getView(R.id.avatarView);
        avatarView.showAvatar(msg.getFrom());
        // timestamp is multiplied by 1000 before formatting, for example 60 becomes 60000.
        baseViewHolder.setText(R.id.timeTv, WKTimeUtils.getInstance().getTimeString(msg.timestamp * 1000L));
        // A non-empty channelRemark wins; otherwise channelName is shown.
        baseViewHolder.setText(R.id.fromNameTv, TextUtils.isEmpty(msg.getFrom().channelRemark) ? msg.getFrom().channelName : msg.getFrom().channelRemark);

    }

    public void setSearchKey(String key) {
        this.searchKey = key;
        // Notifying the full range makes every row run convert again with the new key.
        notifyItemRangeChanged(0, getItemCount());
    }
}
