/*
 * Opens a personal chat with the official support account from an Activity or a Fragment, but only
 * if the caller is still on screen when the asynchronous target lookup returns. Each open builds a
 * PendingOpen that holds the activity, the source view, a lifecycle, a validity check and the
 * current OfficialSupport session. It registers as a lifecycle observer and an attach listener,
 * then becomes the static pending request, replacing any earlier one. Pause, destroy or detaching
 * the source cancels it. When OfficialSupport.refreshTarget calls back, only the still-pending
 * request checks canOpen again and then either shows an unavailable toast or starts ChatActivity.
 */
package com.chat.uikit.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.chat.base.support.OfficialSupport;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.ChatActivity;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.function.BooleanSupplier;

/** 官方客服入口的 UI 打开调度。 */
public final class OfficialSupportEntry {
    /**
     * Holds the most recent request only; starting a new one finishes the older one, so the older
     * callback is ignored.
     */
    private static PendingOpen pending;

    private OfficialSupportEntry() {
    }

    static void open(@Nullable Activity activity) {
        // The decor view is used as the source, so the view checks apply to the whole window.
        if (activity != null) open(activity, activity.getWindow().getDecorView());
    }

    /** 从可视的 Activity 打开官方客服。 */
    public static void open(@Nullable Activity activity, @NonNull View source) {
        if (!(activity instanceof LifecycleOwner)) return;
        // Activity callers need no extra validity check, so the supplier always returns true.
        open(activity, source, (LifecycleOwner) activity, () -> true);
    }

    /** 从当前仍组合且可见的 Fragment 打开官方客服。 */
    public static void open(@NonNull Fragment fragment, @NonNull View source, @NonNull BooleanSupplier valid) {
        View fragmentView = fragment.getView();
        if (fragmentView == null || fragment.getActivity() == null) return;
        // The fragment view captured here is compared later, so a rebuilt fragment view
        // invalidates the request.
        open(fragment.getActivity(), source, fragment.getViewLifecycleOwner(), () ->
                fragment.getView() == fragmentView
                        && fragment.isVisible()
                        && fragment.isResumed()
                        && valid.getAsBoolean()
        );
    }

    private static void open(
            @NonNull Activity activity,
            @NonNull View source,
            @NonNull LifecycleOwner lifecycleOwner,
            @NonNull BooleanSupplier viewCurrent
    ) {
        OfficialSupport.Session session = OfficialSupport.session();
        PendingOpen request = new PendingOpen(
                activity,
                source,
                lifecycleOwner.getLifecycle(),
                viewCurrent,
                session
        );
        // Checks before registering anything, so a caller that is not showing leaves no listeners
        // behind.
        if (!request.canOpen()) return;

        // Finishing the previous request removes its listeners and makes its callback fail the
        // identity check.
        if (pending != null) pending.finish();
        pending = request;
        request.lifecycle.addObserver(request);
        source.addOnAttachStateChangeListener(request);
        OfficialSupport.refreshTarget(supportUid -> {
            // Ignores a callback whose request was replaced or cancelled.
            if (pending != request) return;
            // Calls finish before canOpen so the listeners are removed on every path, including
            // the early returns.
            request.finish();
            // Checks again because the screen may have paused, detached or changed session during
            // the lookup.
            if (!request.canOpen()) return;
            if (supportUid == null) {
                WKToastUtils.getInstance().showToast(activity.getString(R.string.official_support_unavailable));
                return;
            }
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("channelId", supportUid);
            intent.putExtra("channelType", WKChannelType.PERSONAL);
            activity.startActivity(intent);
        });
    }

    private static final class PendingOpen
            implements LifecycleEventObserver, View.OnAttachStateChangeListener {
        private final Activity activity;
        private final View source;
        private final Lifecycle lifecycle;
        private final BooleanSupplier viewCurrent;
        private final OfficialSupport.Session session;

        PendingOpen(
                Activity activity,
                View source,
                Lifecycle lifecycle,
                BooleanSupplier viewCurrent,
                OfficialSupport.Session session
        ) {
            this.activity = activity;
            this.source = source;
            this.lifecycle = lifecycle;
            this.viewCurrent = viewCurrent;
            this.session = session;
        }

        /**
         * Every condition must hold, including that the session captured at open time still
         * reports current().
         */
        boolean canOpen() {
            return !activity.isFinishing()
                    && !activity.isDestroyed()
                    && session.current()
                    && source.isAttachedToWindow()
                    && source.isShown()
                    && lifecycle.getCurrentState() == Lifecycle.State.RESUMED
                    && viewCurrent.getAsBoolean();
        }

        void finish() {
            // Clears the static only when it still points here, so finishing an older request
            // never drops a newer one.
            if (pending == this) pending = null;
            lifecycle.removeObserver(this);
            source.removeOnAttachStateChangeListener(this);
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
            // Pause and destroy both cancel the request, and a later resume does not restore it.
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) finish();
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Detaching the source view from its window cancels the request.
            finish();
        }
    }
}
