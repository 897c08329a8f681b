/*
 * Subclasses the jsbridge WebView so that every text-selection action mode it starts is driven by
 * a wrapper callback built by safe(). Both startActionMode overloads swap in the wrapper before
 * delegating to the superclass. The caller's callback still receives every event. The one change
 * is that a missing menu resource during creation is logged and the mode is refused.
 */
package com.chat.base.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.chat.base.utils.WKLogUtils;
import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * 包装 WebView 的文本操作菜单回调：onCreateActionMode 中菜单资源取不到
 * （Resources.NotFoundException）时记录日志并返回 false，不再向外抛出异常。
 * 其余回调原样转发。
 */
public class SafeBridgeWebView extends BridgeWebView {

    public SafeBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeBridgeWebView(Context context) {
        super(context);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(safe(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(safe(callback), type);
    }

    /**
     * Each call returns a new Callback2 that holds the given callback. The wrapper is always a
     * Callback2, so the floating toolbar's content-rect hook stays available even when the wrapped
     * callback is a plain Callback.
     */
    private ActionMode.Callback safe(ActionMode.Callback callback) {
        return new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                try {
                    return callback.onCreateActionMode(mode, menu);
                } catch (Resources.NotFoundException e) {
                    WKLogUtils.e("OEM WebView selection menu resource unavailable");
                    // Returning false tells the framework not to start the mode, so the selection
                    // toolbar does not appear. Exceptions of any other type still propagate.
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                // A plain Callback has no content-rect hook. In that case super calls Callback2's
                // default implementation, not the WebView's.
                if (callback instanceof ActionMode.Callback2) {
                    ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
                } else {
                    super.onGetContentRect(mode, view, outRect);
                }
            }
        };
    }
}
