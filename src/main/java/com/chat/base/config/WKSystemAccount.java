package com.chat.base.config;

/**
 * Accounts the server runs itself: the system team, the customer-service bot and the file helper.
 */
public class WKSystemAccount {
    public static final String system_team = "u_10000";
    public static final String system_service = "u_10001";
    public static final String system_file_helper = "fileHelper";

    private WKSystemAccount() {
    }

    public static boolean isSystemAccount(String uid) {
        return system_team.equals(uid) || system_service.equals(uid) || system_file_helper.equals(uid);
    }
}
