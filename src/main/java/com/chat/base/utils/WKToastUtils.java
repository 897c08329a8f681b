/*
 * Singleton that shows short toasts with the application context. Every public variant goes
 * through one private method, which drops empty text and posts the toast to a main-looper handler,
 * so callers on any thread are served.
 */
package com.chat.base.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.chat.base.WKBaseApplication;

public class WKToastUtils {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WKToastUtils() {
    }

    private static class ToastUtilsBinder {
        private static final WKToastUtils toast = new WKToastUtils();
    }

    public static WKToastUtils getInstance() {
        return ToastUtilsBinder.toast;
    }

    public void showToast(String msg) {
        show(msg);
    }

    public void showToastNormal(String msg) {
        show(msg);
    }

    /**
     * The success and fail variants show the same plain short toast as the others.
     */
    public void showToastSuccess(String msg) {
        show(msg);
    }

    public void showToastFail(String msg) {
        show(msg);
    }

    // Toasts may be asked for from any thread; they are shown on the main one.
    private void show(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        mainHandler.post(() -> Toast.makeText(WKBaseApplication.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
