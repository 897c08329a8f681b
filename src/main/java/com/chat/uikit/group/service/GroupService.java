/*
 * Retrofit interface for the group avatar upload: the group number fills the path segment and the
 * image is sent as one multipart part.
 */
package com.chat.uikit.group.service;

import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

interface GroupService {
    /** The group's new avatar; afterwards served at groups/{group_no}/avatar. */
    @Multipart
    @POST("groups/{group_no}/avatar")
    Observable<CommonResponse> uploadAvatar(@Path("group_no") String groupNo, @Part MultipartBody.Part file);
}
