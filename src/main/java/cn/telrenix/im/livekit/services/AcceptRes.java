package cn.telrenix.im.livekit.services;

import com.alibaba.fastjson.annotation.JSONField;

/** The reply to accepting a call: the callee's room token for the room. */
public class AcceptRes {
    @JSONField(name = "room_name")
    public String roomName;
    public String token;
}
