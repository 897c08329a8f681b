/*
 * Loads a channel's avatar through GlideUtils under a cache key that clearCache can renew for each
 * channel. clearCache records the current time under "type:id" in a map shared by all views.
 * showAvatar appends that time to the channel's own key, so Glide sees a new key and loads again.
 * setSize sizes the view in dp and clips it to a rounded outline.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.AndroidUtilities;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Round avatar of a user or group. clearCache makes every view load the channel's avatar anew,
 * after it was changed.
 */
public class AvatarView extends AppCompatImageView {
    /**
     * Keyed "channelType:channelID". Every access synchronizes on the map, and entries are only
     * ever added or replaced.
     */
    private static final Map<String, Long> renewed = new HashMap<>();

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAvatar(WKChannel channel) {
        showAvatar(channel.channelID, channel.channelType, channel.avatarCacheKey);
    }

    public void showAvatar(String channelID, byte channelType, String avatarCacheKey) {
        Long version;
        synchronized (renewed) {
            version = renewed.get(channelType + ":" + channelID);
        }
        // Without a renewal the channel's key is used as is. For example, key "abc" renewed at
        // time 5000 becomes "abc.5000", and a later clearCache changes it again.
        String key = version == null ? avatarCacheKey : avatarCacheKey + "." + version;
        GlideUtils.getInstance().showAvatarImg(getContext(), channelID, channelType, key, this);
    }

    /** Size and corner radius in dp. */
    public void setSize(float size, float radius) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // The view needs layout params already, that is, it has to sit in a layout. Width and
        // height get the same pixel size.
        params.width = params.height = AndroidUtilities.dp2px(getContext(), size);
        setLayoutParams(params);
        setClipToOutline(true);
        setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(android.view.View view, android.graphics.Outline outline) {
                // The outline is computed from the view's current size, so it follows later size
                // changes. The radius is converted from dp on each call.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp2px(getContext(), radius));
            }
        });
    }

    public static void clearCache(String channelID, byte channelType) {
        synchronized (renewed) {
            renewed.put(channelType + ":" + channelID, System.currentTimeMillis());
        }
    }
}
