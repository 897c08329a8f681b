/*
 * A parcelable base for message contents. Its JSON encode and decode hooks and its display text
 * are empty defaults for subclasses to override.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/// Base of every message content; a subclass is registered by its type through MsgManager.registerContentMsg.
public class WKMessageContent implements Parcelable {
    public int type;
    public int mentionAll;
    public WKMentionInfo mentionInfo;

    public WKMessageContent() {
    }

    protected WKMessageContent(Parcel in) {
        // The read order, type then mentionAll, must match writeToParcel. mentionInfo is not
        // carried through the Parcel.
        type = in.readInt();
        mentionAll = in.readInt();
    }

    public JSONObject encodeMsg() {
        return new JSONObject();
    }

    /**
     * The base decoder reads nothing from the JSON and returns this unchanged.
     */
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        return this;
    }

    public String getDisplayContent() {
        return "";
    }

    /**
     * Defaults to the display text, so searching matches what is shown.
     */
    public String getSearchableWord() {
        return getDisplayContent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(mentionAll);
    }
}
