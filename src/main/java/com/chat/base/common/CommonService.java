/*
 * Retrofit declarations for calls shared across modules; each path is relative to the Retrofit
 * base URL.
 */
package com.chat.base.common;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.WKAPPConfig;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface CommonService {
    @GET("common/appconfig")
    Observable<WKAPPConfig> getAppConfig();

    @GET("common/customer-service/config")
    Observable<JSONObject> getOfficialSupportConfig();

    /**
     * A POST with no body, whose reply is read as a generic JSON object.
     */
    @POST("user/huilife/launch")
    Observable<JSONObject> getHuiLifeShopLaunch();
}
