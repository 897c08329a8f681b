/*
 * Holds the uids a message mentions.
 */
package com.lorvevan.wukongim.msgmodel;

import java.util.List;

public class WKMentionInfo {
    public List<String> uids;
}
