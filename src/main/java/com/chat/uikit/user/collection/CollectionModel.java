/*
 * Singleton for saving favourites. collectionsAdd packs the channel, type, unique_key, author and
 * payload into one JSON body and posts it through CollectionService. It then turns the typed
 * result into an ICommonListener code and message, so callers handle success and failure through
 * one callback.
 */
package com.chat.uikit.user.collection;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

/**
 * Favourites. An item is keyed by unique_key, so saving it again keeps one entry.
 */
public class CollectionModel extends WKBaseModel {
    private CollectionModel() {
    }

    private static class Holder {
        private static final CollectionModel INSTANCE = new CollectionModel();
    }

    public static CollectionModel getInstance() {
        return Holder.INSTANCE;
    }

    public void collectionsAdd(String channelID, byte channelType, int type, String uniqueKey, String authorName,
                               String authorUID, String payload, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("channel_id", channelID);
        body.put("channel_type", channelType);
        body.put("type", type);
        body.put("unique_key", uniqueKey);
        body.put("author_name", authorName);
        body.put("author_uid", authorUID);
        // payload arrives as a JSON string and is parsed so that it is nested as an object rather
        // than sent as an escaped string; text that is not valid JSON makes parseObject throw
        // before any request is sent.
        body.put("payload", JSONObject.parseObject(payload));
        request(createService(CollectionService.class).add(body), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                // Success becomes code 200 with the server's msg, or an empty string when the
                // response object is null.
                listener.onResult(200, result == null ? "" : result.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg);
            }
        });
    }
}
