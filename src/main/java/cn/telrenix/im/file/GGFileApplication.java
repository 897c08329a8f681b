/*
 * Registers the file message content class with the IM SDK's message manager and adds its chat
 * cell provider.
 */
package cn.telrenix.im.file;

import com.chat.base.msgitem.WKMsgItemViewManager;
import com.lorvevan.wukongim.WKIM;

import cn.telrenix.im.file.entity.GGFileContent;
import cn.telrenix.im.file.entity.GGFileProvider;

/** The file module's start: its message content (type 8) and chat cell. */
public class GGFileApplication {
    /**
     * A single eager instance. init should run once, since each call adds another provider.
     */
    private static final GGFileApplication INSTANCE = new GGFileApplication();

    public static GGFileApplication getInstance() {
        return INSTANCE;
    }

    public void init() {
        // The content class is registered before its cell provider, the same order the
        // crystal-gift module uses.
        WKIM.getInstance().getMsgManager().registerContentMsg(GGFileContent.class);
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(new GGFileProvider());
    }
}
