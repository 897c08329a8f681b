package com.chat.base.utils.singleclick;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops taps on the same view within 500 ms of the last one taken.
 */
public class SingleClickUtil {
    private static final long INTERVAL = 500;

    public static void onSingleClick(View view, View.OnClickListener listener) {
        long[] last = {0};
        view.setOnClickListener(v -> {
            long now = SystemClock.elapsedRealtime();
            if (now - last[0] < INTERVAL) return;
            last[0] = now;
            listener.onClick(v);
        });
    }
}
