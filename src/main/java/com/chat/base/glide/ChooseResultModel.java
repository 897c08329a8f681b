/*
 * Two result kinds, image and video, with no behaviour of their own.
 */
package com.chat.base.glide;

public enum ChooseResultModel {
    image,
    video,
}
