package com.lorvevan.wukongim.entity;

/// One item of the app server's extra-message sync.
public class WKSyncExtraMsg {
    public String message_id;
    public int revoke;
    public String revoker;
    public int readed_count;
    public long extra_version;
}
