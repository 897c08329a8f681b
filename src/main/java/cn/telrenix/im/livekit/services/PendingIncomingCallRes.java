package cn.telrenix.im.livekit.services;

/** A call to the signed-in user that is still ringing; end_time is in seconds. */
public class PendingIncomingCallRes {
    public String room_name;
    public int call_type;
    public int channel_type;
    public String from;
    public String channel_id;
    public long end_time;
}
