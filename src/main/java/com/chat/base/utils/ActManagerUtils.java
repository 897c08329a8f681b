/*
 * Follows activities through the lifecycle callbacks registered by register. It keeps the live
 * ones in creation order, tracks the last created or resumed one as current, and counts started
 * minus stopped. All reads and the callbacks that change state are synchronized on the instance.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities from the lifecycle callbacks, the last resumed one being current, and
 * counts the started ones: with none started the app is in the background.
 */
public class ActManagerUtils implements Application.ActivityLifecycleCallbacks {
    /**
     * In creation order, so the last element is the newest activity still alive.
     */
    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;
    private int started;

    private ActManagerUtils() {
    }

    private static class ActManagerUtilsBinder {
        private static final ActManagerUtils manager = new ActManagerUtils();
    }

    public static ActManagerUtils getInstance() {
        return ActManagerUtilsBinder.manager;
    }

    // Registered by the Application at start.
    public synchronized void register(Application application) {
        // Counting starts at registration, so only starts seen from then on are counted.
        started = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    public synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    public synchronized boolean isForeground() {
        return started > 0;
    }

    public synchronized void finishActivities(Class<?>... classes) {
        // Walks a copy of the list so the list itself may change while looping. The isFinishing
        // check keeps an activity matching several classes from being finished twice.
        for (Activity activity : new ArrayList<>(activities)) {
            for (Class<?> c : classes) {
                if (c.isInstance(activity) && !activity.isFinishing()) activity.finish();
            }
        }
    }

    @Override
    public synchronized void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        activities.add(activity);
        // A new activity counts as current even before it resumes.
        currentActivity = activity;
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public synchronized void onActivityDestroyed(@NonNull Activity activity) {
        activities.remove(activity);
        if (currentActivity == activity) {
            // After the current one is destroyed, the most recently created live activity becomes
            // current, not the last one resumed. With none left the value is null.
            currentActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        // Android starts the next activity before stopping the previous one. Going from A to B
        // counts 1, then 2, then 1, so in-app navigation never reaches 0.
        started++;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        started--;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }
}
