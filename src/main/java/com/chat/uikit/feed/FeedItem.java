/*
 * One feed post as the feeds endpoint returns it, in plain public fields; imgs holds its image
 * paths or URLs.
 */
package com.chat.uikit.feed;

import java.util.List;

/**
 * One post of the official feed.
 */
public class FeedItem {
    public long id;
    public String publisher_name;
    public String publisher_avatar;
    public String created_at;
    public String content;
    public String link_url;
    public String link_title;
    public List<String> imgs;
}
