/*
 * Retrofit description of the user and help endpoints that UserModel and DreamAccountModel call
 * through createService. Each path is relative to the base URL that service is built with. Each
 * method returns an Observable that the model hands to request, which delivers the decoded body or
 * the failure.
 */
package com.chat.uikit.user.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.HelpArticleEntity;
import com.chat.uikit.enity.HelpQueryEntity;
import com.chat.uikit.user.security.entity.RealNameStatus;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

interface UserService {
    /**
     * GET and PUT share this path: the first reads the whole setting, the second changes one key
     * of it.
     */
    @GET("user/my/setting")
    Observable<UserInfoEntity.Setting> getMySetting();

    /** Body: {key: value} for one setting. */
    @PUT("user/my/setting")
    Observable<CommonResponse> updateSetting(@Body JSONObject body);

    @GET("user/realname")
    Observable<RealNameStatus> getRealNameStatus();

    /**
     * The same path as the GET above. Posting the name and id number returns the resulting status,
     * so callers need no second read.
     */
    @POST("user/realname")
    Observable<RealNameStatus> submitRealName(@Body JSONObject body);

    @GET("help/articles")
    Observable<List<HelpArticleEntity>> helpArticles();

    @POST("help/query")
    Observable<HelpQueryEntity> helpQuery(@Body JSONObject body);

    /** Body: {password}; answers 200 only when it is the account's login password. */
    @POST("user/biometric/verify_password")
    Observable<CommonResponse> verifyLoginPassword(@Body JSONObject body);
}
