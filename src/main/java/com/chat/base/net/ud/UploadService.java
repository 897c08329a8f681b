/*
 * Retrofit endpoints for uploads. They ask for direct-upload credentials or an upload URL, then
 * post a whole file or chunks to an address given at call time and merge the chunks.
 */
package com.chat.base.net.ud;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.net.entity.DirectUploadCredential;
import com.chat.base.net.entity.UploadResultEntity;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UploadService {
    /**
     * Relative to Retrofit's base URL; the query carries type, path, MIME type and byte size of
     * the intended upload.
     */
    @GET("file/upload/direct")
    Observable<DirectUploadCredential> prepareDirectUpload(@Query("type") String type, @Query("path") String path,
                                                           @Query("content_type") String contentType, @Query("size") long size);

    /** {url}: the upload address whose type and path the server settled. */
    @GET("file/upload")
    Observable<JSONObject> getUploadUrl(@Query("type") String type, @Query("path") String path);

    @Multipart
    @POST
    Observable<UploadResultEntity> upload(@Url String url, @Part MultipartBody.Part file);

    @Multipart
    @POST
    Observable<CommonResponse> uploadChunk(@Url String url, @Part MultipartBody.Part file);

    @POST
    Observable<UploadResultEntity> mergeChunk(@Url String url);
}
