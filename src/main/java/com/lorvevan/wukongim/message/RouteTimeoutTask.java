/*
 * Timer task that watches one route request, identified by its timer and tag, and gives up after
 * six seconds without an address. Each run locks the owner and cancels its timer when a newer
 * timer or tag has replaced it, or when connecting is disabled. Otherwise it clears the timer once
 * an address arrives or time runs out, and on a timeout with no IP or port it reports
 * route_timeout and reconnects.
 */
package com.lorvevan.wukongim.message;

import android.text.TextUtils;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.utils.DateUtils;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.util.Timer;
import java.util.TimerTask;

public final class RouteTimeoutTask extends TimerTask {
    public final ImConnection owner;
    public final Timer timer;
    public final String tag;

    public RouteTimeoutTask(ImConnection owner, Timer timer, String tag) {
        this.owner = owner;
        this.timer = timer;
        this.tag = tag;
    }

    @Override
    public final void run() {
        synchronized (owner) {
            // Stale when the owner has moved to another timer or tag; cancelling the timer this
            // task holds stops further runs.
            if (owner.routeTimer != timer || !TextUtils.equals(owner.routeTag, tag) || !WKIMApplication.getInstance().isCanConnect) {
                timer.cancel();
                return;
            }
            long time = DateUtils.getInstance().getCurrentSeconds();
            // Seconds since the request began; with a start of 100, a run at 106 or later takes
            // this branch.
            if (time - owner.routeStartSeconds >= 6) {
                owner.clearRouteTimer();
                // If an address arrived in time, the timer is only cleared.
                if (TextUtils.isEmpty(owner.routeIp) || owner.routePort == 0) {
                    WKLoggerUtils.getInstance().e("WKConnection", "Request for IP has timed out");
                    owner.notifyEvent("route_timeout", "", "", 0, time - owner.routeStartSeconds, true);
                    // routeRequested is cleared before reconnecting.
                    owner.routeRequested = false;
                    owner.reconnectNow();
                }
            } else {
                // An address that arrives before six seconds also ends the countdown.
                if (!TextUtils.isEmpty(owner.routeIp) && owner.routePort != 0) {
                    owner.clearRouteTimer();
                    WKLoggerUtils.getInstance().e("WKConnection", "Request IP countdown has been destroyed");
                } else {
                    WKLoggerUtils.getInstance().e("WKConnection", "Requesting IP countdown--->" + (time - owner.routeStartSeconds));
                }
            }
        }
    }
}
