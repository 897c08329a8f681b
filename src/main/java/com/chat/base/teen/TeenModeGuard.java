/*
 * Registered as activity lifecycle callbacks, it checks on each create and resume whether the teen
 * restriction is on and, if so, replaces the activity's task with TeenModeActivity. A separate
 * static supplier answers whether teen mode may be activated; it defaults to true until replaced
 * and does not affect redirection.
 */
package com.chat.base.teen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.chat.base.config.ServiceNodeRestartActivity;
import com.lorvevan.wukongim.TeenNetworkPolicy;

import java.util.function.BooleanSupplier;

public final class TeenModeGuard implements Application.ActivityLifecycleCallbacks {
    /** Whether activation is currently allowed. Redirection remains
     *  independent of this supplier. */
    private static BooleanSupplier canActivate = () -> true;

    public static void setCanActivate(BooleanSupplier supplier) {
        canActivate = supplier;
    }

    public static boolean canActivate() {
        return canActivate.getAsBoolean();
    }

    /**
     * Returns true whenever the restriction applies to this activity, even if it is already
     * finishing and nothing new is started, so callers can use the result to skip further setup.
     */
    public static boolean redirect(Activity activity) {
        if (!TeenNetworkPolicy.isRestricted() || activity instanceof TeenModeActivity
                || activity instanceof ServiceNodeRestartActivity) return false;
        if (!activity.isFinishing()) {
            // NEW_TASK with CLEAR_TASK discards the whole back stack, so leaving teen mode cannot
            // land on the screens underneath.
            activity.startActivity(new Intent(activity, TeenModeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        }
        return true;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        redirect(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Checking on resume as well catches activities that were already alive when the
        // restriction was switched on.
        redirect(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
