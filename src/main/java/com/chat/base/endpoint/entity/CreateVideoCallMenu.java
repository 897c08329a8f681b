package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

/**
 * A call to start ("create_video_call") or members to invite into a group call
 * ("invite_group_voice_members"); the callbacks say how it went.
 */
public class CreateVideoCallMenu {
    public List<WKChannel> WKChannels;
    public String channelID;
    public byte channelType;
    public int callType;
    public String roomName;
    public Runnable onSuccess;
    public Runnable onFailure;
}
