package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;

/// Called on the main thread when a message arrives or changes (ack, extras).
public interface IRefreshMsg {
    void onRefresh(WKMsg msg, boolean offline);
}
