package com.chat.base.config;

import android.content.Context;
import android.text.TextUtils;

import com.chat.base.WKBaseApplication;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.io.File;
import java.util.UUID;

public class WKConstants {
    // where files saved from chats and from file messages go (each ends with "/")
    public static String fileDir = dir("wkFile");
    public static String chatDownloadFileDir = dir("wkChatDownload");

    private WKConstants() {
    }

    private static String dir(String name) {
        Context context = WKBaseApplication.getInstance().getContext();
        File root = context == null ? null : context.getExternalFilesDir(null);
        if (root == null && context != null) root = context.getFilesDir();
        File dir = new File(root, name);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** Avatar of a channel: groups by group number, everyone else by uid. */
    public static String getAvatarURL(String id, byte type) {
        return type == WKChannelType.GROUP ? WKApiConfig.getGroupUrl(id) : WKApiConfig.getAvatarUrl(id);
    }

    /** This install's id, made once and kept in the settings. */
    public static synchronized String getDeviceUUID() {
        String id = WKSharedPreferencesUtil.getInstance().getSP("wk_device_uuid");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            WKSharedPreferencesUtil.getInstance().putSP("wk_device_uuid", id);
        }
        return id;
    }
}
