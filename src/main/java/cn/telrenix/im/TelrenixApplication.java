package cn.telrenix.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.telrenix.im.crystalgift.CrystalGiftApplication;
import cn.telrenix.im.file.GGFileApplication;

import cn.telrenix.im.livekit.GGVideoApplication;
import cn.telrenix.im.livekit.IncomingActivityTracker;
import com.chat.base.WKBaseApplication;
import com.chat.base.config.ServiceNodeApplication;
import com.chat.base.config.ServiceNodeSelection;
import com.chat.base.teen.TeenModeGuard;
import com.chat.base.teen.TeenModeStore;
import com.chat.base.utils.ActManagerUtils;
import com.chat.im.service.IMForegroundService;
import com.chat.uikit.WKUIKitApplication;
import com.chat.video.WKVideoApplication;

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
        GGFileApplication.getInstance().init();
        CrystalGiftApplication.getInstance().init();
        // Each time a screen comes to the front, the message service is (re)started; it stops
        // itself without a session (agreement, uid, token).
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                ContextCompat.startForegroundService(activity, new Intent(activity, IMForegroundService.class));
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
        WKVideoApplication.getInstance().init();
        IncomingActivityTracker.getInstance().install(this);
        GGVideoApplication.getInstance().init(this);
        WKUIKitApplication.getInstance().init(this);
    }
}
