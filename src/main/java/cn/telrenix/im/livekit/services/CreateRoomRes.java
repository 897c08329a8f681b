package cn.telrenix.im.livekit.services;

/** The reply to creating a call room: its name and the caller's room token. */
public class CreateRoomRes {
    public String room_name;
    public String token;
}
