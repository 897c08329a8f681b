/*
 * Wraps the call endpoints of LiveService behind one shared instance. Each method builds a JSON
 * body or passes a plain argument, creates a LiveService proxy with createService, and hands the
 * call and a listener to the inherited request. Room creation and acceptance turn the success and
 * fail callbacks into a single onResult(code, msg, result) call, with 200 and an empty message on
 * success and a null result on failure. Most other methods pass the caller's listener straight
 * through, and diagnostics discard the outcome.
 */
package cn.telrenix.im.livekit.services;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.util.List;

public class LiveKitModel extends WKBaseModel {
    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private LiveKitModel() {
    }

    //单例
    private static class LiveKitModelBinder {
        /**
         * Holder idiom: the instance is built when the holder class is first initialized, which
         * happens on the first getInstance call, and JVM class initialization makes that happen
         * once across threads.
         */
        private static final LiveKitModel liveKitModel = new LiveKitModel();
    }

    public static LiveKitModel getInstance() {
        return LiveKitModelBinder.liveKitModel;
    }

    //创建房间
    public void createRoom(String channelId, byte channelType, int callType, iRoomCreateListener iRoomCreateListener) {
        // Passes a null invite list, so the body carries no invite_uids key.
        createRoom(channelId, channelType, callType, null, iRoomCreateListener);
    }

    public void createRoom(String channelId, byte channelType, int callType, List<String> inviteUids, iRoomCreateListener iRoomCreateListener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel_id", channelId);
        jsonObject.put("channel_type", channelType);
        jsonObject.put("call_type", callType);
        // A null or empty list is treated the same way: the key is left out of the body.
        if (inviteUids != null && !inviteUids.isEmpty()) {
            jsonObject.put("invite_uids", inviteUids);
        }
        request(createService(LiveService.class).createRoom(jsonObject), new IRequestResultListener<CreateRoomRes>() {
            @Override
            public void onSuccess(CreateRoomRes createRoomRes) {
                // Success is reported as code 200 with an empty message, so callers can tell the
                // two cases apart by the code alone.
                iRoomCreateListener.onResult(200, "", createRoomRes);
            }

            @Override
            public void onFail(int code, String msg) {
                // The result is null on failure, so listeners must check the code before using it.
                iRoomCreateListener.onResult(code, msg, null);
            }
        });
    }

    //接听视频通话
    public void videoCallAccept(String roomName, iRoomAcceptListener iRoomAcceptListener) {
        // The room name goes to the service method as a plain argument rather than inside a JSON
        // body.
        request(createService(LiveService.class).videoCallingAccept(roomName), new IRequestResultListener<AcceptRes>() {
            @Override
            public void onSuccess(AcceptRes createRoomRes) {
                iRoomAcceptListener.onResult(200, "", createRoomRes);
            }

            @Override
            public void onFail(int code, String msg) {
                iRoomAcceptListener.onResult(code, msg, null);
            }
        });
    }

    public void getPendingIncomingCall(IRequestResultListener<PendingIncomingCallRes> listener) {
        request(createService(LiveService.class).pendingIncomingCall(), listener);
    }

    //拒绝接听视频通话
    public void videoCallRefuse(String roomName, IRequestResultListener listener) {
        // The body holds only room_name.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);
        request(createService(LiveService.class).videoCallingRefused(jsonObject), listener);
    }

    public void videoCallCancel(String roomName, IRequestResultListener listener) {
        // An empty mode is passed, which the next overload then leaves out of the body.
        videoCallCancel(roomName, "", listener);
    }

    public void videoCallCancel(String roomName, String mode, IRequestResultListener listener) {
        // Defaults to not connected with zero duration, so client_duration_ms is not sent.
        videoCallCancel(roomName, mode, false, 0L, listener);
    }

    public void videoCallCancel(String roomName, String mode, boolean clientConnected, long clientDurationMs, IRequestResultListener listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);
        if (mode != null && !mode.isEmpty()) {
            jsonObject.put("mode", mode);
        }
        jsonObject.put("client_connected", clientConnected);
        // Duration is sent only when connected and is clamped to at least 1000 ms, for example 250
        // becomes 1000 while 4200 stays 4200.
        if (clientConnected) {
            jsonObject.put("client_duration_ms", Math.max(1000L, clientDurationMs));
        }
        request(createService(LiveService.class).videoCallingCancel(jsonObject), listener);
    }

    /**
     * The reply is handed back as a raw JSONObject rather than a typed response.
     */
    public void getGroupRoomState(String roomName, IRequestResultListener<JSONObject> listener) {
        request(createService(LiveService.class).groupRoomState(roomName), listener);
    }

    public void updateGroupMemberMute(String roomName, boolean muted, IRequestResultListener<CommonResponse> listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);
        jsonObject.put("muted", muted);
        request(createService(LiveService.class).updateGroupMember(jsonObject), listener);
    }

    public void inviteGroupMembers(String roomName, List<String> inviteUids, IRequestResultListener listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("room_name", roomName);
        // Unlike createRoom, invite_uids is put without checking for null or empty.
        jsonObject.put("invite_uids", inviteUids);
        request(createService(LiveService.class).inviteGroupMembers(jsonObject), listener);
    }

    public void reportCallDiagnostic(JSONObject jsonObject) {
        // Both callbacks are empty, so the outcome of the report is ignored.
        request(createService(LiveService.class).callDiagnostic(jsonObject), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
    }

    public interface iRoomCreateListener {
        void onResult(int code, String msg, CreateRoomRes createRoomRes);
    }

    public interface iRoomAcceptListener {
        void onResult(int code, String msg, AcceptRes acceptRes);
    }
}
