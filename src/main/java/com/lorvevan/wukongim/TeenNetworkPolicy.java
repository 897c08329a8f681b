package com.lorvevan.wukongim;

/**
 * Process-wide switch of teen protection: while restricted, no online feature may reach the
 * network (HTTP interceptors, media, the IM link).
 */
public final class TeenNetworkPolicy {
    private static volatile boolean restricted;

    private TeenNetworkPolicy() {
    }

    public static boolean isRestricted() {
        return restricted;
    }

    public static void setRestricted(boolean value) {
        restricted = value;
    }
}
