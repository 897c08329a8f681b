/*
 * Retrofit declaration that posts a favourite's JSON body to collections and returns the common
 * response.
 */
package com.chat.uikit.user.collection;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface CollectionService {
    @POST("collections")
    Observable<CommonResponse> add(@Body JSONObject body);
}
