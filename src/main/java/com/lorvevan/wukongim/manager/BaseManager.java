package com.lorvevan.wukongim.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

public class BaseManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /// Runs action only while current still holds, so a callback from a finished session writes nothing.
    public static void withCallbackGuard(BooleanSupplier current, Runnable action) {
        if (current.getAsBoolean()) action.run();
    }

    static void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else MAIN.post(action);
    }
}
