package com.chat.uikit.user.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.entity.CommonResponse;

/**
 * Account checks of the signed-in user.
 */
public class DreamAccountModel extends WKBaseModel {
    private DreamAccountModel() {
    }

    private static class Holder {
        private static final DreamAccountModel INSTANCE = new DreamAccountModel();
    }

    public static DreamAccountModel getInstance() {
        return Holder.INSTANCE;
    }

    /** Checks the login password on the server before it is kept for biometric login. */
    public void verifyLoginPasswordForBiometric(String password, UserModel.IResultBack<CommonResponse> back) {
        JSONObject body = new JSONObject();
        body.put("password", password);
        request(createService(UserService.class).verifyLoginPassword(body), UserModel.listener(back));
    }
}
