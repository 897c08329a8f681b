package com.chat.uikit.feed;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.uikit.R;

/**
 * Square image cells of the feed and moment grids; items are server paths or URLs.
 */
public class FeedImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public FeedImageAdapter() {
        super(R.layout.item_feed_image_layout);
    }

    @Override
    protected void convert(BaseViewHolder holder, String url) {
        ImageView imageView = holder.getView(R.id.imageIv);
        GlideUtils.getInstance().showImg(getContext(), WKApiConfig.getShowUrl(url), imageView);
    }
}
