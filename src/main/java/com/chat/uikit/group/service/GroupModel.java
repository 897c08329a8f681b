/*
 * Singleton for group calls. uploadGroupAvatar wraps a local image file in a multipart part and
 * posts it through GroupService. It then turns the typed result into the shared ICommonListener
 * form, a code and a message, so callers handle success and failure through one callback.
 */
package com.chat.uikit.group.service;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Group calls.
 */
public class GroupModel extends WKBaseModel {
    private GroupModel() {
    }

    private static class Holder {
        private static final GroupModel INSTANCE = new GroupModel();
    }

    public static GroupModel getInstance() {
        return Holder.INSTANCE;
    }

    /** Uploads the image file at path as the group's avatar. */
    public void uploadGroupAvatar(String groupNo, String path, ICommonListener listener) {
        File file = new File(path);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(file, MediaType.parse("image/*")));
        request(createService(GroupService.class).uploadAvatar(groupNo, part), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                // Success is reported as code 200 with the server's msg, or an empty string when
                // the response object is null.
                listener.onResult(200, result == null ? "" : result.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                // Failures pass through the code and message that request supplied, unchanged.
                listener.onResult(code, msg);
            }
        });
    }
}
