package com.chat.video;

import android.content.Intent;

import androidx.core.app.ActivityOptionsCompat;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PlayVideoMenu;

/**
 * The video module's start: registers "play_video", which opens PlayVideoActivity from the tapped
 * view with the menu's url, cover and message id.
 */
public class WKVideoApplication {
    private WKVideoApplication() {
    }

    private static class Holder {
        private static final WKVideoApplication INSTANCE = new WKVideoApplication();
    }

    public static WKVideoApplication getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        EndpointManager.getInstance().setMethod("play_video", object -> {
            if (!(object instanceof PlayVideoMenu)) return null;
            PlayVideoMenu menu = (PlayVideoMenu) object;
            Intent intent = new Intent(menu.activity, PlayVideoActivity.class);
            intent.putExtra("url", menu.playUrl);
            intent.putExtra("coverImg", menu.coverUrl);
            intent.putExtra("messageId", menu.messageId);
            // PlayVideoActivity names its player "coverIv" for the shared-element transition.
            menu.activity.startActivity(intent, menu.view == null ? null
                    : ActivityOptionsCompat.makeSceneTransitionAnimation(menu.activity, menu.view, "coverIv").toBundle());
            return null;
        });
    }
}
