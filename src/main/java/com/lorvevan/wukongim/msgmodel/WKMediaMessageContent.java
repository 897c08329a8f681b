/*
 * A message content with a local file path and a URL, added on top of the base type and mention
 * fields.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;

public class WKMediaMessageContent extends WKMessageContent {
    public String localPath = "";
    public String url = "";

    public WKMediaMessageContent() {
    }

    /**
     * Only the base type and mentionAll are read back from the Parcel. localPath and url keep
     * their empty defaults.
     */
    protected WKMediaMessageContent(Parcel in) {
        super(in);
    }
}
