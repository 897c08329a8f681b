/*
 * Retrofit declarations for moments: a cursor-paged list, create, detail and delete by id, like
 * and unlike on one likes path, posting comments, and adding or removing a uid under hidden_users.
 */
package com.chat.uikit.moment;

import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Moments API, relative to the client's base URL. before_id 0 asks for the newest page.
 */
interface MomentService {
    @GET("moments")
    Observable<MomentListResponse> list(@Query("before_id") long beforeId, @Query("limit") int limit);

    @POST("moments")
    Observable<MomentIdResponse> create(@Body MomentCreateRequest request);

    @GET("moments/{id}")
    Observable<MomentItem> detail(@Path("id") long id);

    @DELETE("moments/{id}")
    Observable<CommonResponse> delete(@Path("id") long id);

    /**
     * like and unlike share the path and differ only in method, POST adding and DELETE removing
     * the like.
     */
    @POST("moments/{id}/likes")
    Observable<CommonResponse> like(@Path("id") long id);

    @DELETE("moments/{id}/likes")
    Observable<CommonResponse> unlike(@Path("id") long id);

    /**
     * The response carries the new comment's id.
     */
    @POST("moments/{id}/comments")
    Observable<MomentIdResponse> comment(@Path("id") long id, @Body MomentCommentRequest request);

    /**
     * hideUser and unhideUser use the same uid path with POST and DELETE.
     */
    @POST("moments/hidden_users/{uid}")
    Observable<CommonResponse> hideUser(@Path("uid") String uid);

    @DELETE("moments/hidden_users/{uid}")
    Observable<CommonResponse> unhideUser(@Path("uid") String uid);
}
