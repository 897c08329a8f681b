package com.chat.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The base module's hold on the app: the Application and the identity sent with every request.
 * The app's Application class fills it in onCreate.
 */
public class WKBaseApplication {
    public Application application;
    public String appID = "";
    public String versionName = "";
    public String packageName = "";
    // false while the user is in another app's picker, so going to the background keeps the IM link
    public boolean disconnect = true;

    private WKBaseApplication() {
    }

    private static class Holder {
        private static final WKBaseApplication INSTANCE = new WKBaseApplication();
    }

    public static WKBaseApplication getInstance() {
        return Holder.INSTANCE;
    }

    public void init(String appID, Application application) {
        this.appID = appID;
        this.application = application;
        packageName = application.getPackageName();
        try {
            versionName = application.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (versionName == null) versionName = "";
    }

    public Context getContext() {
        return application;
    }
}
