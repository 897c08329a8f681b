package com.chat.uikit.moment;

/**
 * Id of a created moment or comment.
 */
public class MomentIdResponse {
    public long id;
}
