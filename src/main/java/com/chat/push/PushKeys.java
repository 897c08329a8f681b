/*
 * Groups push-vendor app identifiers, keys and secrets as public string constants in one class.
 */
package com.chat.push;

public class PushKeys {
    public static final String huaweiAPPID = "";
    public static final String xiaoMiAppID = "";
    public static final String xiaoMiAppKey = "";
    public static final String oppoAppKey = "";
    public static final String oppoAppSecret = "";
}
