package com.chat.base.net.ud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.ud.aliyun.AliyunCloadUploader;

/**
 * Uploads a local file: the server first settles where it goes (getUploadUrl), then
 * AliyunCloadUploader stores it, directly in object storage or through the server.
 */
public class WKUploader extends WKBaseModel {
    private WKUploader() {
    }

    private static class Holder {
        private static final WKUploader INSTANCE = new WKUploader();
    }

    public static WKUploader getInstance() {
        return Holder.INSTANCE;
    }

    public interface IUploadBack {
        void onSuccess(String objectName);

        void onError();
    }

    public interface IUploadUrl {
        void onResult(String url);
    }

    /** Delivers the upload URL (carrying type and path), or null on failure. */
    public void getUploadUrl(String path, String type, IUploadUrl back) {
        request(createService(UploadService.class).getUploadUrl(type, path), new IRequestResultListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                back.onResult(result == null ? null : result.getString("url"));
            }

            @Override
            public void onFail(int code, String msg) {
                back.onResult(null);
            }
        });
    }

    /** Stores localPath under /type/uploadPath and reports the stored object's path. */
    public void upload(String localPath, String uploadPath, String type, IUploadBack back) {
        String path = "/" + type + (uploadPath.startsWith("/") ? "" : "/") + uploadPath;
        AliyunCloadUploader.getInstance().upload(path, localPath, new AliyunCloadUploader.IUploadBackWithProgress() {
            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onSuccess(String objectName) {
                if (TextUtils.isEmpty(objectName)) back.onError();
                else back.onSuccess(objectName);
            }

            @Override
            public void onError() {
                back.onError();
            }
        });
    }
}
