/*
 * Retrofit declaration of the feed list call; page and limit are sent as the page_index and
 * page_size query parameters.
 */
package com.chat.uikit.feed;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface FeedService {
    @GET("feeds")
    Observable<List<FeedItem>> list(@Query("page_index") int pageIndex, @Query("page_size") int pageSize);
}
