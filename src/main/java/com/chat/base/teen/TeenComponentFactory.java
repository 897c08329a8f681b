/*
 * Swaps the class the system instantiates for an activity, so that while the teen network
 * restriction is on, any launch builds TeenModeActivity instead.
 */
package com.chat.base.teen;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.CoreComponentFactory;

import com.chat.base.config.ServiceNodeRestartActivity;
import com.lorvevan.wukongim.TeenNetworkPolicy;

public final class TeenComponentFactory extends CoreComponentFactory {
    @NonNull
    @Override
    public Activity instantiateActivity(@NonNull ClassLoader cl, @NonNull String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // ServiceNodeRestartActivity is exempt, so a node restart can still run under restriction;
        // the incoming intent is passed through unchanged.
        String target = TeenNetworkPolicy.isRestricted()
                && !className.equals(ServiceNodeRestartActivity.class.getName())
                ? TeenModeActivity.class.getName() : className;
        return super.instantiateActivity(cl, target, intent);
    }
}
