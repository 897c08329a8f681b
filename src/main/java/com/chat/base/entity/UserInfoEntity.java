/*
 * User profile that WKConfig saves to and parses from settings as JSON, with its switches held as
 * ints in Setting.
 */
package com.chat.base.entity;

public class UserInfoEntity {
    public String uid;
    public String username;
    public String short_no;
    public String name;
    public String zone;
    public String lock_screen_pwd;
    /**
     * Starts non-null, so a new instance always has a Setting.
     */
    public Setting setting = new Setting();

    public static class Setting {
        public int search_by_phone;
        public int search_by_short;
        public int stealth;
        public int hide_last_seen;
        public int offline_protection;
    }
}
