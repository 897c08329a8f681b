/*
 * Front of the IM connection. It hands dialing to the connection in ConnectionHolder and fans
 * status changes out to listeners registered by key.
 */
package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.interfaces.IConnectionStatus;
import com.lorvevan.wukongim.message.ConnectionHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager extends BaseManager {
    /**
     * Status codes passed to IConnectionStatus.onStatus.
     */
    public static final int FAIL = 0, SUCCESS = 1, KICKED = 2, CONNECTING = 4;
    private static final ConnectionManager INSTANCE = new ConnectionManager();
    private final Map<String, IConnectionStatus> listeners = new ConcurrentHashMap<>();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
        // A key already in use replaces its listener.
        listeners.put(key, listener);
    }

    public void removeOnConnectionStatusListener(String key) {
        listeners.remove(key);
    }

    /// Dials unless a session is live or being set up, or connecting is disabled.
    public void ensureConnection() {
        ConnectionHolder.connection.connect();
    }

    public void setStatus(int status, String reason) {
        // Listeners always run on the main thread. The concurrent map lets one of them add or
        // remove listeners while the loop runs.
        runOnMainThread(() -> {
            for (IConnectionStatus listener : listeners.values()) listener.onStatus(status, reason);
        });
    }
}
