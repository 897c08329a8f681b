package com.chat.base.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.entity.WKAPPConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The login session. uid and token live in the settings file (keys wk_uid, wk_token), where
 * IMForegroundService reads them too. Callers lock on this object to read uid, token and
 * generation as one snapshot; every change bumps the generation.
 */
public class WKConfig {
    private volatile long sessionGeneration;
    private volatile boolean loggingOut;
    private WKAPPConfig appConfig;

    private WKConfig() {
    }

    private static class Holder {
        private static final WKConfig INSTANCE = new WKConfig();
    }

    public static WKConfig getInstance() {
        return Holder.INSTANCE;
    }

    public String getUid() {
        return WKSharedPreferencesUtil.getInstance().getSP("wk_uid");
    }

    public String getToken() {
        return WKSharedPreferencesUtil.getInstance().getSP("wk_token");
    }

    public long getSessionGeneration() {
        return sessionGeneration;
    }

    /**
     * True from logout() until the next setSession: meanwhile only pre-login routes may go out.
     */
    public boolean isLoggingOut() {
        return loggingOut;
    }

    /** Starts the session of a login. */
    public synchronized void setSession(String uid, String token) {
        WKSharedPreferencesUtil.getInstance().putSP("wk_uid", uid);
        WKSharedPreferencesUtil.getInstance().putSP("wk_token", token);
        loggingOut = false;
        sessionGeneration++;
    }

    /** Ends the session; work begun under it sees a new generation and no uid or token. */
    public synchronized void logout() {
        loggingOut = true;
        sessionGeneration++;
        WKSharedPreferencesUtil.getInstance().putSP("wk_uid", "");
        WKSharedPreferencesUtil.getInstance().putSP("wk_token", "");
        WKSharedPreferencesUtil.getInstance().putSP("wk_user_info", "");
    }

    /**
     * Runs the task under the lock only while the given snapshot is still the session in use.
     */
    public synchronized boolean runIfSessionCurrent(long generation, String uid, String token, Runnable runnable) {
        if (loggingOut || generation != sessionGeneration || TextUtils.isEmpty(uid)
                || !uid.equals(getUid()) || !TextUtils.equals(token, getToken())) return false;
        runnable.run();
        return true;
    }

    /** Never null: an empty entity before the first save. */
    public UserInfoEntity getUserInfo() {
        String json = WKSharedPreferencesUtil.getInstance().getSP("wk_user_info");
        UserInfoEntity entity = TextUtils.isEmpty(json) ? null : JSON.parseObject(json, UserInfoEntity.class);
        if (entity == null) entity = new UserInfoEntity();
        if (entity.setting == null) entity.setting = new UserInfoEntity.Setting();
        return entity;
    }

    public void saveUserInfo(UserInfoEntity entity) {
        WKSharedPreferencesUtil.getInstance().putSP("wk_user_info", JSON.toJSONString(entity));
    }

    /** Never null: an empty config until the server's has been loaded. */
    public WKAPPConfig getAppConfig() {
        WKAPPConfig config = appConfig;
        if (config == null) {
            String json = WKSharedPreferencesUtil.getInstance().getSP("wk_app_config");
            config = TextUtils.isEmpty(json) ? null : JSON.parseObject(json, WKAPPConfig.class);
        }
        return config == null ? new WKAPPConfig() : config;
    }

    public void saveAppConfig(WKAPPConfig config) {
        appConfig = config;
        WKSharedPreferencesUtil.getInstance().putSP("wk_app_config", JSON.toJSONString(config));
    }

    public List<AccountRecordItem> getLoginHistoryAccount() {
        String json = WKSharedPreferencesUtil.getInstance().getSP("wk_login_history");
        List<AccountRecordItem> list = TextUtils.isEmpty(json) ? null : JSON.parseArray(json, AccountRecordItem.class);
        return list == null ? new ArrayList<>() : list;
    }
}
