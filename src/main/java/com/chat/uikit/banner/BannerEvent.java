/*
 * Body sent with a banner exposure or click, tagging the event and session with a fixed platform
 * and the app version.
 */
package com.chat.uikit.banner;

public class BannerEvent {
    public final String event_id;
    public final String session_id;
    public final String platform = "android";
    public final String version;

    public BannerEvent(String event_id, String session_id, String version) {
        this.event_id = event_id;
        this.session_id = session_id;
        this.version = version;
    }
}
