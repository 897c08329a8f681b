/*
 * Wraps the signed-in user's own settings, real-name verification and the help center as calls on
 * one shared instance. Each method builds a UserService call through createService, adds a JSON
 * body where the endpoint takes one, and hands it to request with an adapter from listener. The
 * adapter turns the base model's success-or-fail listener into one IResultBack call, so every
 * caller gets a code, a message and a result in one place. DreamAccountModel in the same package
 * reuses that adapter.
 */
package com.chat.uikit.user.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.uikit.enity.HelpArticleEntity;
import com.chat.uikit.enity.HelpQueryEntity;
import com.chat.uikit.user.security.entity.RealNameStatus;

import java.util.List;

/**
 * The signed-in user's own settings, real-name verification and the help center.
 */
public class UserModel extends WKBaseModel {
    /**
     * The constructor is private, so getInstance is the only way to reach the model.
     */
    private UserModel() {
    }

    /**
     * The nested holder builds the instance on the first getInstance call, and class loading keeps
     * that creation to one thread.
     */
    private static class Holder {
        private static final UserModel INSTANCE = new UserModel();
    }

    public static UserModel getInstance() {
        return Holder.INSTANCE;
    }

    /** code 200 with the result, else the failure's code and message with null. */
    public interface IResultBack<T> {
        /**
         * On failure, result is null even when T could hold a value, so callers check code before
         * they use result.
         */
        void onResult(int code, String msg, T result);
    }

    /** The setting, or null when it could not be read. */
    public interface ISettingBack {
        void onResult(UserInfoEntity.Setting setting);
    }

    /**
     * Package-private so DreamAccountModel can share it. Success always reports 200 with an empty
     * message. Failure passes the server's code and message through with a null result. For
     * example, onFail(401, "expired") reaches back as onResult(401, "expired", null).
     */
    static <T> IRequestResultListener<T> listener(IResultBack<T> back) {
        return new IRequestResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                back.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                back.onResult(code, msg, null);
            }
        };
    }

    public void getMySetting(ISettingBack back) {
        // Goes through the adapter and keeps only the setting, so a failed read reaches back as
        // onResult(null) and the code and message are dropped.
        request(createService(UserService.class).getMySetting(), listener((code, msg, setting) -> back.onResult(setting)));
    }

    public void updateUserSetting(String key, int value, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put(key, value);
        // The body carries one key. For example, key "voice_on" with value 1 sends {"voice_on":1}.
        // Success reaches the ICommonListener as (200, ""), failure as the server's code and
        // message.
        request(createService(UserService.class).updateSetting(body), listener((code, msg, result) -> listener.onResult(code, msg)));
    }

    public void getRealNameStatus(IResultBack<RealNameStatus> back) {
        request(createService(UserService.class).getRealNameStatus(), listener(back));
    }

    public void submitRealName(String realName, String idNumber, IResultBack<RealNameStatus> back) {
        JSONObject body = new JSONObject();
        body.put("real_name", realName);
        body.put("id_number", idNumber);
        // Sends {"real_name": ..., "id_number": ...}. The reply is the status after submission,
        // decoded as RealNameStatus.
        request(createService(UserService.class).submitRealName(body), listener(back));
    }

    public void helpArticles(IResultBack<List<HelpArticleEntity>> back) {
        request(createService(UserService.class).helpArticles(), listener(back));
    }

    public void helpQuery(String question, IResultBack<HelpQueryEntity> back) {
        JSONObject body = new JSONObject();
        body.put("question", question);
        // The user's question goes in the body under "question". The answer is decoded as a
        // HelpQueryEntity.
        request(createService(UserService.class).helpQuery(body), listener(back));
    }
}
