package cn.telrenix.im;

import cn.telrenix.im.livekit.GGVideoApplication;
import cn.telrenix.im.livekit.IncomingActivityTracker;
import com.chat.base.WKBaseApplication;
import com.chat.base.config.ServiceNodeApplication;
import com.chat.base.config.ServiceNodeSelection;
import com.chat.base.teen.TeenModeGuard;
import com.chat.base.teen.TeenModeStore;
import com.chat.base.utils.ActManagerUtils;
import com.chat.uikit.WKUIKitApplication;

/**
 * The app's start. The service node is fixed first, before anything captures it; then teen mode,
 * then the base module, whose context the IM SDK uses; then each module's own init.
 */
public class TelrenixApplication extends ServiceNodeApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceNodeSelection.initialize(this);
        TeenModeStore.initialize(this);
        registerActivityLifecycleCallbacks(new TeenModeGuard());
        ActManagerUtils.getInstance().register(this);
        WKBaseApplication.getInstance().init("wukongchat", this);
        IncomingActivityTracker.getInstance().install(this);
        GGVideoApplication.getInstance().init(this);
        WKUIKitApplication.getInstance().init(this);
    }
}
