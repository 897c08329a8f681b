package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.interfaces.ICMDListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// CMDs arrive as messages of type 99; a listener hears only the CMDs whose key it registered under.
public class CMDManager extends BaseManager {
    private static final CMDManager INSTANCE = new CMDManager();
    private final Map<String, ICMDListener> listeners = new ConcurrentHashMap<>();

    public static CMDManager getInstance() {
        return INSTANCE;
    }

    public void addCmdListener(String key, ICMDListener listener) {
        listeners.put(key, listener);
    }

    void dispatch(WKCMD cmd) {
        ICMDListener listener = listeners.get(cmd.cmdKey);
        if (listener != null) runOnMainThread(() -> listener.onMsg(cmd));
    }
}
