package com.chat.base.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * The server's app config (GET common/appconfig).
 */
public class WKAPPConfig {
    // Call stability knobs, read by CallStabilityPolicy.from
    public JSONObject call_stability;
    public HuiLife hui_life;

    public static class HuiLife {
        public String image_url;
        public String link_url;
    }
}
