/*
 * Binds each MomentItem to a row of item_moment_layout: author, time, text, location, avatar, an
 * image grid or video cover, a likes line, a clickable comment list and the action buttons. Every
 * click is forwarded to the ActionListener given at construction, and the adapter keeps no other
 * state. Rows are recycled, so each optional view is both filled and hidden or cleared on every
 * bind. That way a row never keeps a previous item's images, video click or comments.
 */
package com.chat.uikit.moment;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PlayVideoMenu;
import com.chat.base.glide.GlideUtils;
import com.chat.uikit.R;
import com.chat.uikit.feed.FeedImageAdapter;

import java.util.ArrayList;
import java.util.List;

public class MomentAdapter extends BaseQuickAdapter<MomentItem, BaseViewHolder> {
    /**
     * Callbacks for row gestures; onReply receives the tapped comment and onMore the tapped view.
     */
    public interface ActionListener {
        void onOpen(MomentItem item);
        void onLike(MomentItem item);
        void onComment(MomentItem item);
        void onReply(MomentItem item, MomentItem.Comment comment);
        void onDelete(MomentItem item);
        void onMore(View anchor, MomentItem item);
    }

    private final ActionListener listener;

    public MomentAdapter(ActionListener listener) {
        super(R.layout.item_moment_layout);
        this.listener = listener;
    }

    /**
     * Runs on every bind, including recycled rows, so each branch below sets visibility and
     * listeners in both directions.
     */
    @Override
    protected void convert(BaseViewHolder helper, MomentItem item) {
        String name = item.author != null && !TextUtils.isEmpty(item.author.name) ? item.author.name : "\u8054\u7ed3\u7528\u6237";
        helper.setText(R.id.nameTv, name);
        helper.setText(R.id.timeTv, safe(item.created_at));
        helper.setText(R.id.contentTv, safe(item.content));
        // Null or empty content and location collapse their views instead of leaving blank space.
        helper.setGone(R.id.contentTv, TextUtils.isEmpty(item.content));
        helper.setText(R.id.locationTv, safe(item.location_name));
        helper.setGone(R.id.locationTv, TextUtils.isEmpty(item.location_name));

        ImageView avatarIv = helper.getView(R.id.avatarIv);
        // An empty url is passed when there is no avatar or when GlideUtils says this uid should
        // use the default personal avatar, so showAvatarImg falls back to its default.
        String avatar = item.author != null && !TextUtils.isEmpty(item.author.avatar)
                && !GlideUtils.getInstance().shouldUseDefaultPersonalAvatar(item.author.uid)
                ? WKApiConfig.getShowUrl(item.author.avatar) : "";
        GlideUtils.getInstance().showAvatarImg(getContext(), avatar, "", avatarIv);

        // media_type 1: images
        RecyclerView imagesRv = helper.getView(R.id.imagesRv);
        // Images need media_type 1 and at least one url. A new three-column grid adapter holding a
        // copy of the list is built on each bind.
        if (item.media_type == 1 && item.media_urls != null && !item.media_urls.isEmpty()) {
            imagesRv.setVisibility(View.VISIBLE);
            // Nested scrolling is turned off so the grid does not scroll on its own inside the
            // outer list.
            imagesRv.setNestedScrollingEnabled(false);
            imagesRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
            FeedImageAdapter imageAdapter = new FeedImageAdapter();
            imageAdapter.setNewInstance(new ArrayList<>(item.media_urls));
            imagesRv.setAdapter(imageAdapter);
        } else {
            imagesRv.setVisibility(View.GONE);
            // Clearing the adapter keeps a recycled row from showing the previous item's images.
            imagesRv.setAdapter(null);
        }

        // media_type 2: video
        FrameLayout videoLayout = helper.getView(R.id.videoLayout);
        // Video needs media_type 2 and a non-empty first url. Only that first url is used, both as
        // the cover image source and as the playback url.
        boolean isVideo = item.media_type == 2
                && item.media_urls != null
                && !item.media_urls.isEmpty()
                && !TextUtils.isEmpty(item.media_urls.get(0));
        videoLayout.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        if (isVideo) {
            String videoUrl = WKApiConfig.getShowUrl(item.media_urls.get(0));
            ImageView videoCoverIv = helper.getView(R.id.videoCoverIv);
            GlideUtils.getInstance().showImg(getContext(), videoUrl, videoCoverIv);
            videoLayout.setOnClickListener(v -> {
                // PlayVideoMenu needs an Activity, so a tap from a non-Activity context is
                // ignored.
                if (!(getContext() instanceof Activity)) {
                    return;
                }
                PlayVideoMenu menu = new PlayVideoMenu((Activity) getContext(), videoLayout, "\u670b\u53cb\u5708\u89c6\u9891", videoUrl, videoUrl);
                // The message id "moment_" plus the item id is the same key format used when a
                // moment is favorited.
                menu.messageId = "moment_" + item.id;
                EndpointManager.getInstance().invoke("play_video", menu);
            });
        } else {
            // Removes the previous item's video click handler from a recycled row.
            videoLayout.setOnClickListener(null);
        }

        // Null likes and likes without a name are skipped; if none remain, the likes line is
        // hidden.
        List<String> likeNames = new ArrayList<>();
        if (item.likes != null) {
            for (MomentItem.Like like : item.likes) {
                if (like != null && !TextUtils.isEmpty(like.name)) {
                    likeNames.add(like.name);
                }
            }
        }
        // The names are joined with a separator after a heart prefix. For example, likes from A
        // and B give the heart, two spaces, then A, the separator and B.
        helper.setText(R.id.likesTv, likeNames.isEmpty() ? "" : "\u2665  " + TextUtils.join("\u3001", likeNames));
        helper.setGone(R.id.likesTv, likeNames.isEmpty());

        // Each comment becomes one line of name, optional reply part, colon and content. The whole
        // line is one clickable span that reports a reply to that comment.
        SpannableStringBuilder comments = new SpannableStringBuilder();
        if (item.comments != null) {
            for (MomentItem.Comment comment : item.comments) {
                if (comment == null) continue;
                String commentName = comment.author != null && !TextUtils.isEmpty(comment.author.name) ? comment.author.name : "\u8054\u7ed3\u7528\u6237";
                String replyName = TextUtils.isEmpty(comment.reply_name) ? "" : " \u56de\u590d " + comment.reply_name;
                // The newline goes before every line except the first, so the text never ends with
                // a break.
                if (comments.length() > 0) comments.append('\n');
                // start is taken after the newline, so each span covers only its own line; e.g. a
                // first line of length 10 makes the second span start at 11.
                int start = comments.length();
                comments.append(commentName).append(replyName).append("\uff1a").append(safe(comment.content));
                comments.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onReply(item, comment);
                    }
                }, start, comments.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView commentsTv = helper.getView(R.id.commentsTv);
        commentsTv.setText(comments);
        // LinkMovementMethod is what lets the ClickableSpans receive taps; it is removed when
        // there are no comments.
        commentsTv.setMovementMethod(comments.length() != 0 ? LinkMovementMethod.getInstance() : null);
        // The alpha of 0x22 gives only a faint highlight on the pressed comment.
        commentsTv.setHighlightColor(0x22397CF4);
        commentsTv.setVisibility(comments.length() != 0 ? View.VISIBLE : View.GONE);

        helper.setText(R.id.likeTv, item.liked_by_me ? "\u5df2\u70b9\u8d5e" : "\u70b9\u8d5e");
        // The label and color show the current liked state, the same flag toggleLike flips when
        // sending a request.
        helper.setTextColor(R.id.likeTv, getContext().getColor(item.liked_by_me ? R.color.colorAccent : R.color.color999));
        helper.setGone(R.id.deleteTv, !item.can_delete);
        // The visibility label appears only on deletable items whose visibility is not 0.
        helper.setGone(R.id.visibilityTv, !(item.can_delete && item.visibility != 0));
        helper.setText(R.id.visibilityTv, visibilityLabel(item.visibility));

        helper.getView(R.id.likeTv).setOnClickListener(v -> listener.onLike(item));
        helper.getView(R.id.commentTv).setOnClickListener(v -> listener.onComment(item));
        helper.getView(R.id.deleteTv).setOnClickListener(v -> listener.onDelete(item));
        helper.getView(R.id.moreTv).setOnClickListener(v -> listener.onMore(v, item));
        // A tap anywhere else on the row opens the item.
        helper.getView(R.id.momentItemRoot).setOnClickListener(v -> listener.onOpen(item));
    }

    /**
     * Maps visibility 1, 2 and 3 to their own labels; 0 and every other value get the default
     * label.
     */
    private String visibilityLabel(int visibility) {
        if (visibility == 1) return "\u4ec5\u81ea\u5df1\u53ef\u89c1";
        if (visibility == 2) return "\u90e8\u5206\u670b\u53cb\u53ef\u89c1";
        if (visibility == 3) return "\u4e0d\u7ed9\u90e8\u5206\u670b\u53cb\u770b";
        return "\u670b\u53cb\u53ef\u89c1";
    }

    /**
     * Turns null into an empty string so setText and the comment builder never receive null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
