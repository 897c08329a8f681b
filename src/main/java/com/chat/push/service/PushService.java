/*
 * Declares Retrofit endpoints that return RxJava Observables of CommonResponse. They register and
 * delete a device push token, and post a badge count with uid, token and node headers.
 * registerBadge also attaches a BadgeSessionGuard as a request tag, which interceptors can read
 * for that call.
 */
package com.chat.push.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.CommonRequestParamInterceptor;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Tag;

public interface PushService {
    @POST("user/device_token")
    Observable<CommonResponse> registerAppToken(@Body JSONObject jsonObject);

    @POST("user/device_badge")
    Observable<CommonResponse> registerBadge(
            @Body JSONObject jsonObject,
            @Header("uid") String uid,
            @Header("token") String token,
            @Header("X-WK-Badge-Node") String badgeNode,
            @Tag CommonRequestParamInterceptor.BadgeSessionGuard guard);

    /**
     * device_id is sent as a query parameter; the request has no body.
     */
    @DELETE("user/device_token")
    Observable<CommonResponse> unRegisterAppToken(@Query("device_id") String device_id);
}
