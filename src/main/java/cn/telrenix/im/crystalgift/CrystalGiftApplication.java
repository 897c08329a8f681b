/*
 * Registers the crystal-gift message content class with the IM SDK's message manager, then adds
 * the cell that draws that content in chats.
 */
package cn.telrenix.im.crystalgift;

import com.chat.base.msgitem.WKMsgItemViewManager;
import com.lorvevan.wukongim.WKIM;

import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.provider.CrystalGiftMessageProvider;

/** The crystal-gift module's start: its message content (type 9) and chat cell. */
public class CrystalGiftApplication {
    /**
     * A single eager instance. init is meant to run once at startup, and a second call would
     * register the provider again.
     */
    private static final CrystalGiftApplication INSTANCE = new CrystalGiftApplication();

    public static CrystalGiftApplication getInstance() {
        return INSTANCE;
    }

    public void init() {
        WKIM.getInstance().getMsgManager().registerContentMsg(CrystalGiftContent.class);
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(new CrystalGiftMessageProvider());
    }
}
