package com.chat.base.msgitem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The chat cells of the modules, by message content type; each module registers its own at start. */
public class WKMsgItemViewManager {
    private static final WKMsgItemViewManager INSTANCE = new WKMsgItemViewManager();
    private final Map<Integer, WKChatBaseProvider> providers = new ConcurrentHashMap<>();

    public static WKMsgItemViewManager getInstance() {
        return INSTANCE;
    }

    public void addChatItemViewProvider(WKChatBaseProvider provider) {
        providers.put(provider.getItemViewType(), provider);
    }

    /** The cell for a content type, or null for a plain row. */
    public WKChatBaseProvider getItemProvider(int type) {
        return providers.get(type);
    }
}
