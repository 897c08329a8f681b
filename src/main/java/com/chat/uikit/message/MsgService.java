package com.chat.uikit.message;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface MsgService {
    /** Extras (revoke, read count) of one channel newer than extra_version. */
    @POST("message/extra/sync")
    Observable<List<WKSyncExtraMsg>> syncExtraMsg(@Body JSONObject body);

    /** Marks the messages of one channel read. */
    @POST("message/readed")
    Observable<CommonResponse> readedMsg(@Body JSONObject body);
}
