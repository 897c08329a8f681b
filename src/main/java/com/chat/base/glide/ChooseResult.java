package com.chat.base.glide;

/** One picked image or video, copied to a local path. */
public class ChooseResult {
    public ChooseResultModel model;
    public String path;
}
