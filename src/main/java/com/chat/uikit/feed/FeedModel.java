/*
 * Singleton that pages the feeds endpoint: getFeedList creates the FeedService proxy and passes
 * the call to the inherited request, which reports to the listener.
 */
package com.chat.uikit.feed;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;

import java.util.List;

public class FeedModel extends WKBaseModel {
    private FeedModel() {
    }

    /**
     * Holder is loaded on the first getInstance call, so the single instance is created lazily.
     */
    private static class Holder {
        private static final FeedModel INSTANCE = new FeedModel();
    }

    public static FeedModel getInstance() {
        return Holder.INSTANCE;
    }

    /** page counts from 1. */
    public void getFeedList(int page, int limit, IRequestResultListener<List<FeedItem>> listener) {
        request(createService(FeedService.class).list(page, limit), listener);
    }
}
