package com.chat.base.common;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.net.IRequestResultListener;

import java.util.function.Consumer;

/**
 * Calls every module shares: the app config, the customer-service config and the HuiLife shop
 * launch. Failures reach the callbacks as null.
 */
public class WKCommonModel extends WKBaseModel {
    private WKCommonModel() {
    }

    private static class Holder {
        private static final WKCommonModel INSTANCE = new WKCommonModel();
    }

    public static WKCommonModel getInstance() {
        return Holder.INSTANCE;
    }

    /** Loads the app config and keeps it in WKConfig; the listener may be null. */
    public void getAppConfig(IRequestResultListener<WKAPPConfig> listener) {
        request(createService(CommonService.class).getAppConfig(), new IRequestResultListener<WKAPPConfig>() {
            @Override
            public void onSuccess(WKAPPConfig result) {
                WKConfig.getInstance().saveAppConfig(result);
                if (listener != null) listener.onSuccess(result);
            }

            @Override
            public void onFail(int code, String msg) {
                if (listener != null) listener.onFail(code, msg);
            }
        });
    }

    /** Delivers the config map ({enabled, support_available, support_uid}) or null. */
    public void getOfficialSupportConfig(Consumer<Object> back) {
        request(createService(CommonService.class).getOfficialSupportConfig(), new IRequestResultListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                back.accept(result);
            }

            @Override
            public void onFail(int code, String msg) {
                back.accept(null);
            }
        });
    }

    /** Delivers the one-time launch value of the shop page, or null. */
    public void getHuiLifeShopLaunch(Consumer<String> back) {
        request(createService(CommonService.class).getHuiLifeShopLaunch(), new IRequestResultListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                back.accept(result == null ? null : result.getString("launch"));
            }

            @Override
            public void onFail(int code, String msg) {
                back.accept(null);
            }
        });
    }
}
