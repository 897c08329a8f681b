/*
 * One message row from the local store, with its server extras and, when its type is registered,
 * the decoded content model. The getters look the sender and channel up in the local channel
 * table.
 */
package com.lorvevan.wukongim.entity;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

public class WKMsg {
    /**
     * STATUS_SENDING is set on insert in sendMessage. The ack turns it into STATUS_SUCCESS or
     * STATUS_FAIL.
     */
    public static final int STATUS_SENDING = 0, STATUS_SUCCESS = 1, STATUS_FAIL = 2;
    public String clientMsgNO;
    /**
     * Local row id, the number the send ack refers to.
     */
    public int clientSeq;
    public String messageID = "";
    public long messageSeq;
    public String channelID;
    public byte channelType;
    public String fromUID;
    /// Seconds.
    public long timestamp;
    public int type;
    public String content;
    public int status;
    public int flame;
    public int viewed;
    public long viewedAt;
    /**
     * Null when the type has no registered content class or the stored content is not JSON.
     */
    public WKMessageContent baseContentMsgModel;
    public WKMsgExtra remoteExtra = new WKMsgExtra();

    public WKChannel getFrom() {
        // The sender is looked up as a personal channel and may come back null when no row is
        // stored.
        return WKIM.getInstance().getChannelManager().getChannel(fromUID, WKChannelType.PERSONAL);
    }

    public WKChannel getChannelInfo() {
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
        // Never null: without a stored row it falls back to a bare channel with only its id and
        // type.
        return channel == null ? new WKChannel(channelID, channelType) : channel;
    }
}
