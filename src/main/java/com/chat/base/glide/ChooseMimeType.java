/*
 * Three kinds of media to pick; each selects different read permissions.
 */
package com.chat.base.glide;

public enum ChooseMimeType {
    all,
    img,
    video,
}
