/*
 * Request body filled by createMoment; the lists start empty for appending, and location_name
 * keeps its empty default there.
 */
package com.chat.uikit.moment;

import java.util.ArrayList;
import java.util.List;

public class MomentCreateRequest {
    public String content;
    public int media_type;
    public List<String> media_urls = new ArrayList<>();
    public int visibility;
    public List<String> audience_uids = new ArrayList<>();
    public String location_name = "";
}
