/*
 * A channel row from the local store, with a name, remark, avatar and receipt flag. The fields
 * start empty so a fresh channel never holds null text.
 */
package com.lorvevan.wukongim.entity;

public class WKChannel {
    public String channelID;
    /**
     * One of the WKChannelType values.
     */
    public byte channelType;
    public String channelName = "";
    public String channelRemark = "";
    public String avatar = "";
    public String avatarCacheKey = "";
    /// 1 = messages in this channel ask for read receipts.
    public int receipt;

    public WKChannel() {
    }

    public WKChannel(String channelID, byte channelType) {
        this.channelID = channelID;
        this.channelType = channelType;
    }
}
