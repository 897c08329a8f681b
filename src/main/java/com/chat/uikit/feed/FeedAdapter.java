/*
 * Renders feed posts in a list. Each row shows the publisher's name and avatar, the post time, and
 * text that can be expanded. It also shows an optional three-column image grid and an optional
 * link row. Expansion state is kept in a set of post IDs that belongs to the adapter, so it
 * survives rebinds and recycling. Tapping the expand control toggles a post's ID in that set and
 * rebinds only that row, which reapplies the line limit and the control's label.
 */
package com.chat.uikit.feed;

import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.ChatUrlSpans;
import com.chat.uikit.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FeedAdapter extends BaseQuickAdapter<FeedItem, BaseViewHolder> {

    /**
     * Line limit for text that is not expanded. Text longer than this is cut with an ellipsis and
     * offers the expand control.
     */
    private static final int COLLAPSED_MAX_LINES = 6;
    /**
     * IDs of the posts the user has expanded. The set is kept across rebinds and is never cleared
     * when the data changes, so an ID stays expanded if the same post reappears.
     */
    private final Set<Long> expandedIds = new HashSet<>();

    public FeedAdapter() {
        super(R.layout.item_feed_layout);
    }

    @Override
    protected void convert(BaseViewHolder holder, FeedItem item) {
        // An empty or null publisher name falls back to a fixed label, and a null time shows as
        // blank.
        holder.setText(R.id.nameTv, TextUtils.isEmpty(item.publisher_name) ? "官方助手" : item.publisher_name);
        holder.setText(R.id.timeTv, item.created_at == null ? "" : item.created_at);
        ImageView avatarIv = holder.getView(R.id.avatarIv);
        // Clips the avatar image to its view's outline, so the image follows any outline shape the
        // layout's background gives it.
        avatarIv.setClipToOutline(true);
        if (!TextUtils.isEmpty(item.publisher_avatar)) {
            GlideUtils.getInstance().showImg(getContext(), WKApiConfig.getShowUrl(item.publisher_avatar), avatarIv);
        } else {
            avatarIv.setImageResource(R.drawable.ic_feed_official_avatar);
        }

        TextView contentTv = holder.getView(R.id.contentTv);
        TextView expandTv = holder.getView(R.id.expandTv);
        if (TextUtils.isEmpty(item.content)) {
            contentTv.setVisibility(View.GONE);
            expandTv.setVisibility(View.GONE);
        } else {
            contentTv.setVisibility(View.VISIBLE);
            contentTv.setText(item.content);
            // Captured once per bind. The posted check below reads this value, not the live set,
            // which is correct because a toggle rebinds the row.
            boolean expanded = expandedIds.contains(item.id);
            contentTv.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_MAX_LINES);
            contentTv.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
            // Deferred until after layout, because getLayout is null before the TextView is
            // measured. Without the post, the overflow test below could never see an ellipsis.
            contentTv.post(() -> {
                if (expanded) {
                    expandTv.setVisibility(View.VISIBLE);
                    expandTv.setText("收起");
                } else {
                    Layout layout = contentTv.getLayout();
                    // Overflow means the last visible line was ellipsized. For example, ten lines
                    // of text under a limit of six ellipsize line six, so the "show all" control
                    // appears. Text of four lines leaves it hidden.
                    boolean overflow = layout != null
                            && layout.getLineCount() > 0
                            && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
                    expandTv.setVisibility(overflow ? View.VISIBLE : View.GONE);
                    expandTv.setText("全文");
                }
            });
            // Toggles this post's ID and rebinds only its row. The item is captured from this
            // bind, and a recycled holder gets a new listener on its next bind.
            expandTv.setOnClickListener(view -> {
                if (expandedIds.contains(item.id)) {
                    expandedIds.remove(item.id);
                } else {
                    expandedIds.add(item.id);
                }
                // Reads the position at click time rather than at bind time. NO_POSITION means the
                // row is being removed, so the notify is skipped.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(position);
                }
            });
        }

        RecyclerView imagesRv = holder.getView(R.id.imagesRv);
        if (item.imgs == null || item.imgs.isEmpty()) {
            imagesRv.setVisibility(View.GONE);
        } else {
            imagesRv.setVisibility(View.VISIBLE);
            imagesRv.setNestedScrollingEnabled(false);
            // A new grid manager and image adapter are created on every bind. Each row therefore
            // always shows exactly its own post's images, copied into a new list.
            imagesRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
            FeedImageAdapter imageAdapter = new FeedImageAdapter();
            imageAdapter.setNewInstance(new ArrayList<>(item.imgs));
            imagesRv.setAdapter(imageAdapter);
        }

        View linkLayout = holder.getView(R.id.linkLayout);
        if (TextUtils.isEmpty(item.link_url)) {
            linkLayout.setVisibility(View.GONE);
        } else {
            linkLayout.setVisibility(View.VISIBLE);
            // Shows the link title, or the raw URL when the title is empty. A tap opens the URL
            // through the app's shared link handler.
            holder.setText(R.id.linkTv, TextUtils.isEmpty(item.link_title) ? item.link_url : item.link_title);
            linkLayout.setOnClickListener(view -> ChatUrlSpans.open(getContext(), item.link_url));
        }
    }
}
