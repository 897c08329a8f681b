/*
 * One banner record as returned by the server, with display text, image, where it leads and its
 * sort position.
 */
package com.chat.uikit.banner;

public class BannerItem {
    public long id;
    public String title;
    public String subtitle;
    public String badge;
    public String image_url;
    public String target_type;
    public String target;
    public int sort_order;
}
