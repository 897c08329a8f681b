package com.chat.push.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKConfig;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * Uploads the unread count as the device's badge (PushService.registerBadge) through one
 * BadgeUploadQueue, tied to the session and service node the count was taken under. Retries wait
 * on the main thread.
 */
public class PushModel extends WKBaseModel {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final BadgeUploadQueue badgeQueue = new BadgeUploadQueue(this::uploadBadge,
            (delayMs, action) -> MAIN.postDelayed(action, delayMs), PushModel::isCurrentSession);

    private PushModel() {
    }

    private static final class Holder {
        private static final PushModel INSTANCE = new PushModel();
    }

    public static PushModel getInstance() {
        return Holder.INSTANCE;
    }

    public void registerBadge(int count) {
        badgeQueue.register(count, WKConfig.getInstance().getUid(), WKConfig.getInstance().getToken(), ServiceNode.current().id);
    }

    private static boolean isCurrentSession(String uid, String token, String node) {
        return !WKConfig.getInstance().isLoggingOut() && TextUtils.equals(uid, WKConfig.getInstance().getUid())
                && TextUtils.equals(token, WKConfig.getInstance().getToken()) && TextUtils.equals(node, ServiceNode.current().id);
    }

    /** The completion gets the HTTP status, or -1 when no answer came (a network failure). */
    private BadgeUploadQueue.Cancellation uploadBadge(BadgeUploadQueue.Request request, BadgeUploadQueue.Completion completion) {
        JSONObject body = new JSONObject();
        body.put("badge", request.count);
        Disposable disposable = createService(PushService.class)
                .registerBadge(body, request.uid, request.auth, request.node, request::isCurrent)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> completion.complete(200),
                        error -> completion.complete(error instanceof HttpException ? ((HttpException) error).code() : -1));
        return disposable::dispose;
    }
}
