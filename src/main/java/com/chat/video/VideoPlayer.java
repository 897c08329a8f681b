package com.chat.video;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The player of PlayVideoActivity: the standard player with a long-press hook for the save sheet.
 */
public class VideoPlayer extends StandardGSYVideoPlayer {
    public interface ILongClick {
        void onLongClick();
    }

    public VideoPlayer(Context context) {
        super(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLongClick(ILongClick longClick) {
        setOnLongClickListener(v -> {
            longClick.onLongClick();
            return true;
        });
    }
}
