/*
 * Channel type codes, stored in the channel_type columns.
 */
package com.lorvevan.wukongim.entity;

public class WKChannelType {
    public static final byte PERSONAL = 1;
    public static final byte GROUP = 2;
}
