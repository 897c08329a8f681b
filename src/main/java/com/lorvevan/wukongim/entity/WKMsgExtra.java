package com.lorvevan.wukongim.entity;

/// Server-side extras of a message (revoke, read count), versioned per channel.
public class WKMsgExtra {
    public int revoke;
    public String revoker = "";
    public int readedCount;
    public long extraVersion;
}
