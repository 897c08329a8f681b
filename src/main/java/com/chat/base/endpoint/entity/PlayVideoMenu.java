package com.chat.base.endpoint.entity;

import android.app.Activity;
import android.view.View;

/**
 * Asks the video module (endpoint "play_video") to play a video from the given view.
 */
public class PlayVideoMenu {
    public Activity activity;
    public View view;
    public String title;
    public String playUrl;
    public String coverUrl;
    public String messageId;

    public PlayVideoMenu(Activity activity, View view, String title, String playUrl, String coverUrl) {
        this.activity = activity;
        this.view = view;
        this.title = title;
        this.playUrl = playUrl;
        this.coverUrl = coverUrl;
    }
}
