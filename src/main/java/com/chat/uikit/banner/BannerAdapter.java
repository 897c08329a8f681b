/*
 * Binds each banner record to a card layout: the card is sized to the screen, the three text
 * fields are shown only when non-empty, the image loads asynchronously, and taps are handed to the
 * caller's listener.
 */
package com.chat.uikit.banner;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.uikit.R;

public class BannerAdapter extends BaseQuickAdapter<BannerItem, BaseViewHolder> {

    public interface Listener {
        void onClick(BannerItem item);
    }

    /**
     * Called with the bound item on every card tap; the adapter itself does nothing else with
     * clicks.
     */
    private final Listener listener;

    public BannerAdapter(Listener listener) {
        super(R.layout.item_home_banner);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, BannerItem item) {
        View card = holder.getView(R.id.bannerCard);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int horizontalGap = Math.round(20 * getContext().getResources().getDisplayMetrics().density);
        int maximumWidth = Math.round(520 * getContext().getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = card.getLayoutParams();
        // Full width minus a 20dp gap on each side, capped at 520dp: a 1080px screen at density 3
        // gives min(1080-120, 1560) = 960px.
        params.width = Math.min(screenWidth - horizontalGap * 2, maximumWidth);
        card.setLayoutParams(params);
        holder.setText(R.id.bannerTitleTv, item.title == null ? "" : item.title);
        holder.setText(R.id.bannerSubtitleTv, item.subtitle == null ? "" : item.subtitle);
        holder.setText(R.id.bannerBadgeTv, item.badge == null ? "" : item.badge);
        // Null and empty text both hide the view, and the empty text set above keeps a recycled
        // view from showing old text.
        holder.setGone(R.id.bannerTitleTv, TextUtils.isEmpty(item.title));
        holder.setGone(R.id.bannerSubtitleTv, TextUtils.isEmpty(item.subtitle));
        holder.setGone(R.id.bannerBadgeTv, TextUtils.isEmpty(item.badge));
        ImageView image = holder.getView(R.id.bannerImageIv);
        Glide.with(image)
                .load(item.image_url)
                .placeholder(R.drawable.cj_banner_placeholder)
                .error(R.drawable.cj_banner_placeholder)
                .centerCrop()
                .into(image);
        card.setOnClickListener(v -> listener.onClick(item));
    }
}
