/*
 * Declares the call HTTP endpoints as a Retrofit interface whose methods return RxJava
 * Observables, so a request runs only when subscribed. The paths are relative and resolve against
 * the base URL of the Retrofit instance that creates the service. accept and state take the room
 * name in the path, pendingIncomingCall takes nothing, and the other POSTs send a fastjson
 * JSONObject body.
 */
package cn.telrenix.im.livekit.services;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The call API: rooms of one-to-one and group calls, relative to the client's base URL.
 */
public interface LiveService {
    @POST("rtc/rooms")
    Observable<CreateRoomRes> createRoom(@Body JSONObject body);

    @POST("rtc/rooms/{room_name}/accept")
    Observable<AcceptRes> videoCallingAccept(@Path("room_name") String roomName);

    @GET("rtc/incoming")
    Observable<PendingIncomingCallRes> pendingIncomingCall();

    @POST("rtc/refuse")
    Observable<CommonResponse> videoCallingRefused(@Body JSONObject body);

    @POST("rtc/cancel")
    Observable<CommonResponse> videoCallingCancel(@Body JSONObject body);

    /**
     * Returns a raw JSONObject instead of a typed reply, so callers read fields by key.
     */
    @GET("rtc/rooms/{room_name}/state")
    Observable<JSONObject> groupRoomState(@Path("room_name") String roomName);

    @POST("rtc/members/mute")
    Observable<CommonResponse> updateGroupMember(@Body JSONObject body);

    @POST("rtc/invite")
    Observable<CommonResponse> inviteGroupMembers(@Body JSONObject body);

    @POST("rtc/diagnostics")
    Observable<CommonResponse> callDiagnostic(@Body JSONObject body);
}
