package com.chat.base.endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry through which the modules reach each other by name: one handler per name, a later
 * setMethod replaces the earlier one.
 */
public class EndpointManager {
    private final Map<String, EndpointHandler> handlers = new ConcurrentHashMap<>();

    private EndpointManager() {
    }

    private static class Holder {
        private static final EndpointManager INSTANCE = new EndpointManager();
    }

    public static EndpointManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setMethod(String sid, EndpointHandler handler) {
        handlers.put(sid, handler);
    }

    public void remove(String sid) {
        handlers.remove(sid);
    }

    /**
     * Returns the handler's result, or null when nothing is registered under the name.
     */
    public Object invoke(String sid, Object param) {
        EndpointHandler handler = handlers.get(sid);
        return handler == null ? null : handler.invoke(param);
    }

    /**
     * Calls every handler whose name is sid or starts with sid + "_", and returns their non-null
     * results.
     */
    public List<Object> invokes(String sid, Object param) {
        List<Object> results = new ArrayList<>();
        for (Map.Entry<String, EndpointHandler> entry : handlers.entrySet()) {
            if (entry.getKey().equals(sid) || entry.getKey().startsWith(sid + "_")) {
                Object result = entry.getValue().invoke(param);
                if (result != null) results.add(result);
            }
        }
        return results;
    }
}
