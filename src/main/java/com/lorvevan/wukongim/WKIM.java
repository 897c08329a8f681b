/*
 * Single entry point of the IM SDK. Each getter returns the matching manager's own singleton, so
 * callers reach messages, channels, CMDs and the connection through one object, and WKIM itself
 * keeps no state.
 */
package com.lorvevan.wukongim;

import com.lorvevan.wukongim.manager.CMDManager;
import com.lorvevan.wukongim.manager.ChannelManager;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.manager.MsgManager;

/// Entry of the IM SDK.
public class WKIM {
    /**
     * Created when the class loads.
     */
    private static final WKIM INSTANCE = new WKIM();

    public static WKIM getInstance() {
        return INSTANCE;
    }

    public MsgManager getMsgManager() {
        return MsgManager.getInstance();
    }

    public ChannelManager getChannelManager() {
        return ChannelManager.getInstance();
    }

    public CMDManager getCMDManager() {
        return CMDManager.getInstance();
    }

    public ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }
}
