package com.chat.base.entity;

/**
 * An account that logged in on this device, as kept in the login history.
 */
public class AccountRecordItem {
    public String uid;
    public String username;
    public String short_no;
    public String avatar;
    public String name;
    public String zone;
    public int type;

    public AccountRecordItem() {
    }

    public AccountRecordItem(String uid, String username, String short_no, String avatar, String name, String zone, int type) {
        this.uid = uid;
        this.username = username;
        this.short_no = short_no;
        this.avatar = avatar;
        this.name = name;
        this.zone = zone;
        this.type = type;
    }
}
