/*
 * Retrofit endpoints for listing banners and posting exposure and click events, with paths
 * resolved against the service's base URL.
 */
package com.chat.uikit.banner;

import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface BannerService {
    @GET("user/banners")
    Observable<List<BannerItem>> list(@Query("platform") String platform,
                                      @Query("version") String version);

    @POST("user/banners/{id}/exposures")
    Observable<CommonResponse> exposure(@Path("id") long id, @Body BannerEvent event);

    @POST("user/banners/{id}/clicks")
    Observable<CommonResponse> click(@Path("id") long id, @Body BannerEvent event);
}
