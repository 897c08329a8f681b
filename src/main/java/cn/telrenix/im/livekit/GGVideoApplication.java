/*
 * Wires the app's calling features into an endpoint registry and the IM command stream. init
 * stores a weak context, initialises the LiveKit manager, registers endpoint methods, and adds IM
 * command listeners. The endpoint methods create and join group voice rooms, invite members, open
 * outgoing call screens and handle incoming invites. A one-to-one invite passes through
 * "live_video_accepting": in the foreground it rings and opens the receiving screen; in the
 * background it is kept as a pending payload and a 60-second timeout is armed that refuses it.
 * When an activity resumes or a "room.invoke" command arrives, the recovery path reopens the
 * cached pending call or asks the server for one, posting its work to the main-looper handler.
 */
package cn.telrenix.im.livekit;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import cn.telrenix.im.livekit.services.LiveKitModel;
import cn.telrenix.im.livekit.services.PendingIncomingCallRes;

import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CreateVideoCallMenu;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.utils.ActManagerUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.interfaces.ICMDListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GGVideoApplication {
    /**
     * Set by init and read with get() each time a handler needs to start an activity, play sound
     * or report diagnostics, so a cleared reference makes those paths return early or skip.
     */
    public WeakReference<Context> mContext;
    //apply the ring sound
    private MediaPlayer player = null;
    private static final int NOTIFY_ID_DAILY = 0x00020020;
    private static final String CHANNEL_ID_DAILY = "video_call_channel_id";
    /**
     * Bound to the main looper; posting to it moves command, endpoint and network callbacks onto
     * the UI thread, where the pending payload, the in-flight flag and the timeout runnable are
     * changed.
     */
    private final Handler incomingCallHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable armed by scheduleBackgroundIncomingTimeout, kept so it can be removed again;
     * null when no timeout is pending.
     */
    private Runnable backgroundIncomingTimeout;
    /**
     * Guards registerIncomingRecoveryObserver so repeated init calls install the resume callback
     * once.
     */
    private boolean lifecycleObserverRegistered;
    /**
     * True from the moment a server query for a pending call is sent until either callback clears
     * it on the handler, so overlapping recoveries do not send a second query.
     */
    private boolean pendingRecoveryInFlight;
    /**
     * Copy of the last one-to-one invite seen while ringing. It is cleared by a matching cancel,
     * by the timeout, when the foreground path opens the screen, through the cancel endpoint, or
     * when its endTime has passed.
     */
    private JSONObject pendingIncomingCall;
    /**
     * Room name and wall-clock millis of the last recovered open; together they drop a second open
     * of the same room within 5 seconds.
     */
    private String lastRecoveredRoomName = "";
    private long lastRecoveredAt;

    /**
     * Private so the single instance comes from the holder class, which the JVM initialises on the
     * first getInstance call.
     */
    private GGVideoApplication() {
    }

    public static GGVideoApplication getInstance() {
        return VideoApplicationBinder.Video;
    }

    /**
     * Must run before any of the endpoints below are invoked, because every handler reads mContext
     * when it is called rather than capturing it here.
     */
    public void init(Context context) {
        mContext = new WeakReference<>(context);
        LiveKitManagerV2.Companion.getInstance().init(context);
        registerIncomingRecoveryObserver();
        // Drops both the armed timeout and the cached payload, so a later resume does not reopen a
        // call the caller has already dealt with.
        EndpointManager.getInstance().setMethod("cancel_incoming_call_timeout", object -> {
            cancelBackgroundIncomingTimeout();
            pendingIncomingCall = null;
            return null;
        });
        // Posted instead of run directly, so recovery always executes on the main looper whatever
        // thread invokes the endpoint; the true result only means the work was queued.
        EndpointManager.getInstance().setMethod("recover_pending_incoming_call", object -> {
            incomingCallHandler.post(() -> recoverPendingIncomingCall("expired_im_cmd"));
            return true;
        });
        // Fixed room-size cap handed to callers; the argument is ignored.
        EndpointManager.getInstance().setMethod("rtc_max_number", object -> 8);
        // Returns false at once for bad input; otherwise returns true as soon as the create
        // request is sent, and reports the real outcome later through menu.onSuccess or
        // menu.onFailure.
        EndpointManager.getInstance().setMethod("create_video_call", object -> {
            if (!(object instanceof CreateVideoCallMenu)) {
                WKToastUtils.getInstance().showToast("请至少选择一名群成员");
                return false;
            }
            CreateVideoCallMenu menu = (CreateVideoCallMenu) object;
            if (menu.WKChannels == null || menu.WKChannels.isEmpty()) {
                WKToastUtils.getInstance().showToast("请至少选择一名群成员");
                return false;
            }
            // Null channels and empty ids are skipped, so a menu holding [null, ""] still passes
            // the check above but sends an empty invite list.
            ArrayList<String> inviteUids = new ArrayList<>();
            for (WKChannel channel : menu.WKChannels) {
                if (channel != null && !TextUtils.isEmpty(channel.channelID)) {
                    inviteUids.add(channel.channelID);
                }
            }
            WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(menu.channelID, menu.channelType);
            // Falls back to a fixed label when the channel is not cached locally or has no name.
            String channelName = channel != null && !TextUtils.isEmpty(channel.channelName) ? channel.channelName : "群语音";
            LiveKitModel.getInstance().createRoom(menu.channelID, menu.channelType, menu.callType, inviteUids, (code, message, data) -> {
                // A reply is usable only with both a token and a room name; otherwise the server
                // message is shown, or a fixed text when that message is empty.
                if (data == null || TextUtils.isEmpty(data.token) || TextUtils.isEmpty(data.room_name)) {
                    WKToastUtils.getInstance().showToast(TextUtils.isEmpty(message) ? "创建群语音失败" : message);
                    if (menu.onFailure != null) menu.onFailure.run();
                    return;
                }
                try {
                    JSONObject roomData = new JSONObject();
                    roomData.put("channelId", menu.channelID);
                    roomData.put("channelName", channelName);
                    roomData.put("channelType", menu.channelType);
                    roomData.put("callType", menu.callType);
                    roomData.put("inviteUIDs", new JSONArray(inviteUids));
                    roomData.put("roomName", data.room_name);
                    roomData.put("roomToken", data.token);
                    // The keys written here are the ones live_video_calling reads; that endpoint
                    // returns false when a call screen is already in front or when parsing fails.
                    Object opened = EndpointManager.getInstance().invoke("live_video_calling", roomData);
                    if (Boolean.TRUE.equals(opened)) {
                        if (menu.onSuccess != null) menu.onSuccess.run();
                    } else {
                        // The room exists on the server but no screen opened, so it is cancelled
                        // there; the cancel result is ignored and failure is still reported to the
                        // menu.
                        LiveKitModel.getInstance().videoCallCancel(data.room_name, new IRequestResultListener<CommonResponse>() {
                            @Override
                            public void onSuccess(CommonResponse commonResponse) {}

                            @Override
                            public void onFail(int code, String msg) {}
                        });
                        WKToastUtils.getInstance().showToast("无法打开群语音，请稍后重试");
                        if (menu.onFailure != null) menu.onFailure.run();
                    }
                } catch (Exception e) {
                    // Reached when a put fails or the invoked handler throws; the created room is
                    // not cancelled on this path.
                    WKToastUtils.getInstance().showToast("无法打开群语音，请稍后重试");
                    if (menu.onFailure != null) menu.onFailure.run();
                }
            });
            return true;
        });
        // Returns null, doing nothing, for a wrong argument, a missing room name or a null channel
        // list; otherwise returns true after sending the invite request.
        EndpointManager.getInstance().setMethod("invite_group_voice_members", object -> {
            if (!(object instanceof CreateVideoCallMenu)) return null;
            CreateVideoCallMenu menu = (CreateVideoCallMenu) object;
            if (TextUtils.isEmpty(menu.roomName) || menu.WKChannels == null) return null;
            ArrayList<String> uids = new ArrayList<>();
            for (WKChannel channel : menu.WKChannels) {
                if (channel != null && !TextUtils.isEmpty(channel.channelID)) {
                    uids.add(channel.channelID);
                }
            }
            LiveKitModel.getInstance().inviteGroupMembers(menu.roomName, uids, new IRequestResultListener<CommonResponse>() {
                @Override
                public void onSuccess(CommonResponse commonResponse) {
                    // On success the same uid list is broadcast so open meeting screens can
                    // refresh their invitee display.
                    EndpointManager.getInstance().invoke("group_voice_invites_updated", uids);
                    if (menu.onSuccess != null) menu.onSuccess.run();
                }

                @Override
                public void onFail(int code, String msg) {
                    WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "邀请失败" : msg);
                    if (menu.onFailure != null) menu.onFailure.run();
                }
            });
            return true;
        });
        // Opens the meeting screen as a non-host participant; callType is forced to 2 and
        // channelType defaults to group when absent.
        EndpointManager.getInstance().setMethod("join_group_voice", object -> {
            if (!(object instanceof JSONObject)) return null;
            JSONObject data = (JSONObject) object;
            Context savedContext = mContext.get();
            if (savedContext == null || TextUtils.isEmpty(data.optString("roomName"))) return null;
            Intent intent = new Intent(savedContext, GroupVoiceMeetingActivity.class);
            intent.putExtra("roomName", data.optString("roomName"));
            intent.putExtra("channelId", data.optString("channelId"));
            intent.putExtra("channelName", data.optString("channelName", "群语音"));
            intent.putExtra("channelType", (byte) data.optInt("channelType", WKChannelType.GROUP));
            intent.putExtra("callType", 2);
            intent.putExtra("isHost", false);
            // CLEAR_TOP with SINGLE_TOP reuses a meeting screen already in the task instead of
            // stacking a second one; NEW_TASK is needed because the stored context need not be an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            savedContext.startActivity(intent);
            return true;
        });
        // Handles a remote cancel: clears the timeout and matching pending payload, announces room
        // end where it applies, and closes the call unless another room is connected.
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.cancel", new ICMDListener() {
            @Override
            public void onMsg(WKCMD cmd) {
                if (cmd == null) return;
                if (cmd.cmdKey.equals("room.invoke.cancel")) {
                    cancelBackgroundIncomingTimeout();
                    // Becomes empty when the command has no parameters, and
                    // clearPendingIncomingCall then drops whatever invite is pending.
                    String roomName = cmd.paramJsonObject == null ? "" : cmd.paramJsonObject.optString("room_name");
                    clearPendingIncomingCall(roomName);
                    // The room-ended broadcast goes out for missing parameters, for non-group
                    // rooms, and for group rooms flagged room_ended; a plain cancel of a group
                    // invite does not end the room.
                    if (cmd.paramJsonObject == null || cmd.paramJsonObject.optInt("channel_type") != WKChannelType.GROUP || (cmd.paramJsonObject != null && cmd.paramJsonObject.optBoolean("room_ended", false))) {
                        EndpointManager.getInstance().invoke("group_voice_room_ended", roomName);
                    }
                    LiveKitManagerV2 instance = LiveKitManagerV2.Companion.getInstance();
                    // When a room is connected and the cancel names a different room, processing
                    // stops so the current call is kept; an empty room name falls through and
                    // exits the call.
                    if (instance.getRoom() != null && !TextUtils.isEmpty(roomName) && !roomName.equals(instance.roomName)) return;
                    EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                    Context savedContext = mContext.get();
                    if (savedContext != null) {
                        instance.exitCalling(savedContext);
                    }
                    // Closes any of the three call screens that are open.
                    ActManagerUtils.getInstance().finishActivities(LiveVideoCallingActivity.class, LiveVideoReceivingActivity.class, GroupVoiceMeetingActivity.class);
                }
            }
        });
        // An invite: the ringing call is looked up and opened as a pending one.
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke", cmd -> EndpointManager.getInstance().invoke("recover_pending_incoming_call", null));
        // An accept only counts when it names the room of the current outgoing call config; for
        // example, accepted "r2" while calling "r1" is ignored.
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.accepted", cmd -> {
            if (cmd == null || cmd.paramJsonObject == null) return;
            LiveKitManagerV2 instance = LiveKitManagerV2.Companion.getInstance();
            String roomName = cmd.paramJsonObject.optString("room_name");
            String currentRoomName = instance.getRoomConfig() == null ? "" : instance.getRoomConfig().room_name;
            if (TextUtils.isEmpty(roomName) || !roomName.equals(currentRoomName)) return;
            instance.setPeerAccepted(true);
            EndpointManager.getInstance().invoke("live_video_peer_accepted", roomName);
        });
        // Opens the outgoing or host screen from a JSON payload; returns true once the activity is
        // started and false when refused or on any error.
        EndpointManager.getInstance().setMethod("live_video_calling", new EndpointHandler() {
            @Override
            public Object invoke(Object o) {
                Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
                // Refuses while any call screen is in front, which makes create_video_call cancel
                // the room it just created.
                if (activity != null && (activity.getClass() == LiveVideoReceivingActivity.class || activity.getClass() == LiveVideoCallingActivity.class || activity.getClass() == GroupVoiceMeetingActivity.class)) {
                    return false;
                }
                LiveKitManagerV2 instance = LiveKitManagerV2.Companion.getInstance();
                if (o != null) {
                    JSONObject jsonObject = (JSONObject) o;
                    try {
                        String channelId = jsonObject.getString("channelId");
                        // The display name defaults to the channel id when absent.
                        String channelName = jsonObject.optString("channelName", channelId);
                        byte channelType = (byte) jsonObject.getInt("channelType");
                        int callType = jsonObject.getInt("callType");
                        ArrayList<String> inviteUids = new ArrayList<>();
                        // Invitees may arrive as a JSONArray or as a Java Collection; other types
                        // are ignored and empty entries are dropped.
                        if (jsonObject.has("inviteUIDs")) {
                            Object inviteValue = jsonObject.opt("inviteUIDs");
                            if (inviteValue instanceof JSONArray) {
                                JSONArray array = (JSONArray) inviteValue;
                                for (int i = 0; i < array.length(); i++) {
                                    String uid = array.optString(i);
                                    if (!TextUtils.isEmpty(uid)) inviteUids.add(uid);
                                }
                            } else if (inviteValue instanceof Collection) {
                                for (Object uid : (Collection<?>) inviteValue) {
                                    if (uid != null && !TextUtils.isEmpty(String.valueOf(uid))) {
                                        inviteUids.add(String.valueOf(uid));
                                    }
                                }
                            }
                        }
                        Intent intent = new Intent();
                        intent.putExtra("channelId", channelId);
                        intent.putExtra("channelName", channelName);
                        intent.putExtra("channelType", channelType);
                        intent.putExtra("callType", callType);
                        intent.putStringArrayListExtra("inviteUIDs", inviteUids);
                        // optString gives an empty string when the key is absent, so a payload
                        // without a room leaves these extras empty.
                        intent.putExtra("roomName", jsonObject.optString("roomName"));
                        intent.putExtra("roomToken", jsonObject.optString("roomToken"));

                        Context savedContext = mContext.get();
                        if (savedContext == null) return false;
                        // An existing room is exited first unless isMinimized() is true.
                        if (instance.getRoom() != null && !instance.isMinimized())
                            instance.exitCalling(savedContext);
                        // Group voice (group channel with callType 2) always opens the meeting
                        // screen as host. If getRoom() is still non-null after the step above, the
                        // screen follows the manager's state: caller config opens the calling
                        // screen, accept config opens the receiving screen, and a room name
                        // without caller config opens the receiving screen and dismisses its
                        // notification. Later checks override earlier ones, and then the room is
                        // maximized. With no room, the calling screen opens.
                        if (channelType == WKChannelType.GROUP && callType == 2) {
                            intent.putExtra("isHost", true);
                            intent.setClass(savedContext, GroupVoiceMeetingActivity.class);
                        } else if (instance.getRoom() != null) {
                            if (instance.getRoomConfig() != null) {
                                intent.setClass(savedContext, LiveVideoCallingActivity.class);
                            }
                            if (instance.getAcceptConfig() != null) {
                                intent.setClass(savedContext, LiveVideoReceivingActivity.class);
                            }
                            if (instance.getRoomConfig() == null && !TextUtils.isEmpty(instance.roomName)) {
                                intent.setClass(savedContext, LiveVideoReceivingActivity.class);
                                instance.dismissNotify();
                            }
                            instance.maximize();
                        } else {
                            intent.setClass(savedContext, LiveVideoCallingActivity.class);
                        }
                        // setFlags replaces earlier flags; NEW_TASK is required because the stored
                        // context may not be an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        savedContext.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.top_in, R.anim.fade_out).toBundle());
                        return true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return false;
            }
        });
        // Handles an incoming invite payload; always returns null, so callers cannot tell whether
        // a screen opened.
        EndpointManager.getInstance().setMethod("live_video_accepting", new EndpointHandler() {
            @Override
            public Object invoke(Object o) {
                if (o != null) {
                    JSONObject jsonObject = (JSONObject) o;
                    // Re-posts itself to the main looper when called from another thread, so
                    // everything below runs on the UI thread.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        incomingCallHandler.post(() -> EndpointManager.getInstance()
                                .invoke("live_video_accepting", jsonObject));
                        return null;
                    }
                    try {
                        // getString and getInt throw for missing keys; the catch reports
                        // incoming_ui_failed with the exception class name.
                        String roomName = jsonObject.getString("roomName");
                        String channelName = jsonObject.getString("channelName");
                        String channelId = jsonObject.getString("channelId");
                        byte channelType = (byte) jsonObject.getInt("channelType");
                        int callType = jsonObject.getInt("callType");
                        // Group invites show a confirm dialog on the current activity instead of
                        // ringing. They set no pending state and no timeout, and are dropped when
                        // no live activity is in front.
                        if (channelType == WKChannelType.GROUP) {
                            Activity current = ActManagerUtils.getInstance().getCurrentActivity();
                            if (current != null && !current.isFinishing()) {
                                current.runOnUiThread(() -> new AlertDialog
                                        .Builder(current)
                                        .setTitle(channelName)
                                        .setMessage("邀请你加入群语音")
                                        .setNegativeButton("拒绝", (dialog, which) ->
                                                LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener<CommonResponse>() {
                                                    @Override
                                                    public void onSuccess(CommonResponse commonResponse) {
                                                        EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                                                    }

                                                    @Override
                                                    public void onFail(int code, String msg) {}
                                                })
                                        )
                                        .setPositiveButton("加入", (dialog, which) -> {
                                            // Joining cancels the notification first and then
                                            // opens the meeting screen through join_group_voice.
                                            try {
                                                JSONObject joinData = new JSONObject();
                                                joinData.put("roomName", roomName);
                                                joinData.put("channelId", channelId);
                                                joinData.put("channelName", channelName);
                                                joinData.put("channelType", channelType);
                                                EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                                                EndpointManager.getInstance().invoke("join_group_voice", joinData);
                                            } catch (Exception ignored) {}
                                        })
                                        .show());
                            }
                            return null;
                        }
                        // Stored before the checks below, so an invite that arrives in the
                        // background can be reopened on resume.
                        rememberPendingIncomingCall(jsonObject);
                        Activity current = IncomingActivityTracker.getInstance().currentActivity();
                        // A ringing or calling screen already tracked means this invite is only
                        // logged, but it stays pending.
                        if (current != null && (current.getClass() == LiveVideoReceivingActivity.class
                                || current.getClass() == LiveVideoCallingActivity.class)) {
                            RtcDiagnostics.INSTANCE.report(mContext.get(), roomName,
                                    "invite_ignored", "ringing", "call_screen_active", "");
                            return null;
                        }
                        boolean foreground = IncomingActivityTracker.getInstance().isForeground();
                        String uiState = incomingUiState();
                        RtcDiagnostics.INSTANCE.report(mContext.get(), roomName,
                                "incoming_ui_decision", "ringing", "", uiState);
                        // In the background the method relies on a notification and arms the
                        // 60-second timeout; the payload stays pending for recovery.
                        if (!foreground) {
                            RtcDiagnostics.INSTANCE.report(mContext.get(), roomName,
                                    "invite_background", "ringing", "",
                                    "notification_required;" + uiState);
                            scheduleBackgroundIncomingTimeout(roomName);
                            return null;
                        }
                        // In the foreground the screen is about to open, so the timeout and the
                        // cached payload are no longer needed.
                        cancelBackgroundIncomingTimeout();
                        clearPendingIncomingCall(roomName);
                        // Rings only when no room is connected, so an active call does not get the
                        // ringtone.
                        if (LiveKitManagerV2.Companion.getInstance().getRoom() == null) {
                            playRinging();
                        }
                        Context savedContext = mContext.get();
                        Intent intent = new Intent();
                        intent.putExtra("channelId", channelId);
                        intent.putExtra("channelName", channelName);
                        intent.putExtra("channelType", channelType);
                        intent.putExtra("callType", callType);
                        intent.putExtra("roomName", roomName);

                        intent.setClass(savedContext, LiveVideoReceivingActivity.class);
                        // SINGLE_TOP with CLEAR_TOP reuses an existing receiving screen for a
                        // repeated invite rather than stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        savedContext.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.top_in, R.anim.fade_out).toBundle());
                        RtcDiagnostics.INSTANCE.report(savedContext, roomName,
                                "incoming_ui_requested", "ringing", "", uiState);
                    } catch (Exception e) {
                        RtcDiagnostics.INSTANCE.report(mContext.get(),
                                jsonObject.optString("roomName", ""), "incoming_ui_failed",
                                "ringing", e.getClass().getSimpleName(), "");
                        e.printStackTrace();
                    }

                }
                return null;
            }
        });
    }

    /**
     * Resume callbacks wait 150 ms before recovery is attempted, and they run on the main looper.
     */
    private void registerIncomingRecoveryObserver() {
        if (lifecycleObserverRegistered) return;
        lifecycleObserverRegistered = true;
        IncomingActivityTracker.getInstance().setOnResume(() ->
                incomingCallHandler.postDelayed(() -> recoverPendingIncomingCall("activity_foreground"), 150));
    }

    /**
     * Builds the diagnostic state string; the process state reads "unknown" when
     * ProcessLifecycleOwner throws.
     */
    private String incomingUiState() {
        String processState = "unknown";
        try {
            processState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().name();
        } catch (RuntimeException ignored) {}
        return IncomingActivityTracker.getInstance().diagnosticState()
                + ";process_state=" + processState;
    }

    /**
     * The toString round trip makes a separate copy, so later changes to the caller's object do
     * not change the cache; on a parse failure the same object is kept.
     */
    private void rememberPendingIncomingCall(JSONObject payload) {
        if (payload == null) return;
        try {
            pendingIncomingCall = new JSONObject(payload.toString());
        } catch (Exception ignored) {
            pendingIncomingCall = payload;
        }
    }

    /**
     * Either key spelling names the pending room. An empty roomName clears it unconditionally;
     * pending "r1" with a cancel for "r2" is kept.
     */
    private void clearPendingIncomingCall(String roomName) {
        if (pendingIncomingCall == null) return;
        String pendingRoomName = pendingIncomingCall.optString("roomName",
                pendingIncomingCall.optString("room_name", ""));
        if (TextUtils.isEmpty(roomName) || roomName.equals(pendingRoomName)) {
            pendingIncomingCall = null;
        }
    }

    private boolean callScreenIsActive() {
        Activity current = IncomingActivityTracker.getInstance().currentActivity();
        return current != null && (current.getClass() == LiveVideoReceivingActivity.class
                || current.getClass() == LiveVideoCallingActivity.class
                || current.getClass() == GroupVoiceMeetingActivity.class);
    }


    /**
     * Skips while logging out, without credentials, in the background or with a call screen
     * showing. A cached, unexpired invite is opened directly; otherwise the server is asked once
     * at a time.
     */
    private void recoverPendingIncomingCall(String source) {
        WKConfig config = WKConfig.getInstance();
        if (config.isLoggingOut() || TextUtils.isEmpty(config.getUid())
                || TextUtils.isEmpty(config.getToken())
                || !IncomingActivityTracker.getInstance().isForeground()
                || callScreenIsActive()) return;
        if (pendingIncomingCall != null) {
            long endTime = pendingIncomingCall.optLong("endTime",
                    pendingIncomingCall.optLong("end_time", 0));
            // endTime is in epoch seconds and 0 means no expiry. With endTime 1000, a clock of
            // 999.5 s (999) still opens, while 1000 s is not greater and the cache is dropped.
            if (endTime == 0 || endTime > System.currentTimeMillis() / 1000) {
                openRecoveredIncomingCall(pendingIncomingCall, source + "_cache");
                return;
            }
            pendingIncomingCall = null;
        }
        if (pendingRecoveryInFlight) return;
        pendingRecoveryInFlight = true;
        LiveKitModel.getInstance().getPendingIncomingCall(new IRequestResultListener<PendingIncomingCallRes>() {
            @Override
            public void onSuccess(PendingIncomingCallRes result) {
                // The response is handled on the main looper, where the in-flight flag is cleared
                // before any early return.
                incomingCallHandler.post(() -> {
                    pendingRecoveryInFlight = false;
                    // The screen check repeats because one may have opened while the request was
                    // in flight.
                    if (result == null || TextUtils.isEmpty(result.room_name)
                            || callScreenIsActive()) return;
                    try {
                        JSONObject data = new JSONObject();
                        data.put("roomName", result.room_name);
                        data.put("callType", result.call_type);
                        // A missing or non-positive channel type becomes 1.
                        data.put("channelType", result.channel_type <= 0 ? 1 : result.channel_type);
                        // Prefers the sender uid and falls back to the channel id.
                        String channelId = TextUtils.isEmpty(result.from)
                                ? result.channel_id : result.from;
                        data.put("channelId", channelId);
                        // Reads back the channel type just stored, falling back to personal only
                        // if it were absent.
                        data.put("channelName", incomingDisplayName(channelId, (byte) data.optInt("channelType", WKChannelType.PERSONAL)));
                        data.put("endTime", result.end_time);
                        // Cached so a later resume can reopen it without another server call.
                        rememberPendingIncomingCall(data);
                        openRecoveredIncomingCall(data, source + "_server");
                    } catch (Exception ignored) {}
                });
            }

            @Override
            public void onFail(int code, String msg) {
                incomingCallHandler.post(() -> pendingRecoveryInFlight = false);
            }
        });
    }

    /**
     * Priority is remark, then channel name, then the raw uid; an empty uid gives a fixed label.
     */
    private String incomingDisplayName(String uid, byte channelType) {
        if (TextUtils.isEmpty(uid)) return "新来电";
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(uid, channelType);
        if (channel == null) return uid;
        if (!TextUtils.isEmpty(channel.channelRemark)) return channel.channelRemark;
        return TextUtils.isEmpty(channel.channelName) ? uid : channel.channelName;
    }

    /**
     * Ignores a repeat of the same room within 5 s. With "r1" opened at t=0, a resume at t=3000 is
     * dropped and one at t=5000 opens again.
     */
    private void openRecoveredIncomingCall(JSONObject data, String source) {
        if (data == null || callScreenIsActive()) return;
        String roomName = data.optString("roomName", data.optString("room_name", ""));
        if (TextUtils.isEmpty(roomName)) return;
        long now = System.currentTimeMillis();
        if (roomName.equals(lastRecoveredRoomName) && now - lastRecoveredAt < 5_000) return;
        lastRecoveredRoomName = roomName;
        lastRecoveredAt = now;
        RtcDiagnostics.INSTANCE.report(mContext.get(), roomName, "invite_recovered",
                "ringing", "", "source=" + source);
        // Goes through the normal accept path, which rings and opens the screen in the foreground
        // or re-arms the timeout in the background.
        EndpointManager.getInstance().invoke("live_video_accepting", data);
    }

    /**
     * Any earlier timeout is removed first, so at most one is armed; an empty room name leaves
     * none.
     */
    private void scheduleBackgroundIncomingTimeout(String roomName) {
        cancelBackgroundIncomingTimeout();
        if (TextUtils.isEmpty(roomName)) return;
        backgroundIncomingTimeout = () -> {
            // Nulls itself first, so a later cancelBackgroundIncomingTimeout has nothing to
            // remove.
            backgroundIncomingTimeout = null;
            clearPendingIncomingCall(roomName);
            stopRinging();
            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
            // After 60 s unanswered, the invite is refused on the server; the result is ignored.
            LiveKitModel.getInstance().videoCallRefuse(roomName,
                    new IRequestResultListener<CommonResponse>() {
                @Override
                public void onSuccess(CommonResponse commonResponse) {}

                @Override
                public void onFail(int code, String msg) {}
            });
        };
        incomingCallHandler.postDelayed(backgroundIncomingTimeout, 60_000);
    }

    /**
     * Removing by the stored reference affects only this runnable and not other work posted to the
     * shared handler.
     */
    private void cancelBackgroundIncomingTimeout() {
        if (backgroundIncomingTimeout == null) return;
        incomingCallHandler.removeCallbacks(backgroundIncomingTimeout);
        backgroundIncomingTimeout = null;
    }

    /**
     * No-op while a player exists or the context is gone, so repeated calls never start a second
     * ringtone. The raw ringing resource loops on the ring stream with the speakerphone on and
     * ringtone mode set.
     */
    public void playRinging() {
        if (player == null && mContext.get() != null) {
            try {
                player = new MediaPlayer();
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .build();
                player.setAudioAttributes(audioAttributes);
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, which
                // the try block does.
                try (AssetFileDescriptor assetFileDescriptor = mContext.get().getResources().openRawResourceFd(R.raw.ringing)) {
                    player.setDataSource(assetFileDescriptor);
                }
                player.setLooping(true);
                player.setVolume(1f, 1f);
                // Synchronous prepare is done before start, and it is where a bad resource
                // surfaces as IOException.
                player.prepare();
                AudioManager audioManager = (AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                }
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * If stop throws, release is still tried, and player ends up null in every branch so
     * playRinging can start afresh.
     */
    public void stopRinging() {
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;

            }
        } catch (Exception e) {
            try {
                if (player != null) {
                    player.release();
                    player = null;
                }
            } catch (Exception ignored) {
                player = null;
            }
        }
        // Runs even when nothing was playing, so the audio route is reset after any ring attempt.
        restoreNormalAudioRoute();
    }

    /**
     * Reverts only while the mode is still ringtone, so a call that has already switched the mode
     * keeps its audio route.
     */
    private void restoreNormalAudioRoute() {
        Context context = mContext.get();
        if (context == null) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        try {
            if (audioManager.getMode() == AudioManager.MODE_RINGTONE) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * hide the keyboard
     */
    public static void hideKeyBoard(Activity activity) {
        // Returns without effect for a null activity.
        if (activity == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) return;

        // Uses the focused view's window token when there is one, else the decor view's, clearing
        // focus first so the input view does not reopen.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }else {
            View rootView = activity.getWindow() != null ?  activity.getWindow().getDecorView() : null;
            if (rootView != null) {
                rootView.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Holds the instance so it is created on first access to getInstance.
     */
    private static class VideoApplicationBinder {
        final static GGVideoApplication Video = new GGVideoApplication();
    }
}
