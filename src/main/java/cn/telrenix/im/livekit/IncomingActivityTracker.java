/*
 * Tracks which activities are started and which one is resumed, so code outside the UI can ask for
 * a usable foreground activity. Registered once on the Application, it updates its state from
 * lifecycle callbacks. It reports the creation and resumption of LiveVideoReceivingActivity to
 * RtcDiagnostics. After updating its state on each resume, it runs an optional callback.
 * Activities are held only through weak references.
 */
package cn.telrenix.im.livekit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class IncomingActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final IncomingActivityTracker INSTANCE = new IncomingActivityTracker();

    /**
     * Keys are activities between start and stop. Weak keys let an activity that never reaches
     * onActivityStopped still be collected.
     */
    private final WeakHashMap<Activity, Boolean> started = new WeakHashMap<>();
    private WeakReference<Activity> resumed = new WeakReference<>(null);
    private Runnable onResume;
    private boolean installed;

    private IncomingActivityTracker() {
    }

    public static IncomingActivityTracker getInstance() {
        return INSTANCE;
    }

    public void install(Application application) {
        // The guard stops a second registration, which would deliver every lifecycle callback
        // twice.
        if (installed) return;
        application.registerActivityLifecycleCallbacks(this);
        installed = true;
    }

    public void setOnResume(Runnable onResume) {
        this.onResume = onResume;
    }

    /**
     * Prefers the resumed activity. Otherwise it returns any started activity that is not
     * finishing or destroyed, in WeakHashMap's unspecified iteration order, or null when none
     * qualifies.
     */
    public Activity currentActivity() {
        Activity activity = resumed.get();
        if (usable(activity)) return activity;
        for (Activity candidate : new ArrayList<>(started.keySet())) {
            if (usable(candidate)) return candidate;
        }
        return null;
    }

    public boolean isForeground() {
        return currentActivity() != null;
    }

    /**
     * The containsKey check means a resumed reference whose activity has since stopped is not
     * returned.
     */
    private boolean usable(Activity activity) {
        return activity != null && !activity.isFinishing()
                && !activity.isDestroyed() && started.containsKey(activity);
    }

    /**
     * Produces a line such as "started=2;activity=MainActivity;resumed=true" for the diagnostics
     * report.
     */
    public String diagnosticState() {
        Activity activity = currentActivity();
        Activity resumedActivity = resumed.get();
        return "started=" + started.size() + ";activity="
                + (activity == null ? "none" : activity.getClass().getSimpleName())
                + ";resumed=" + usable(resumedActivity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.put(activity, Boolean.TRUE);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Also recorded as started here, so the activity just resumed passes usable's containsKey
        // check.
        started.put(activity, Boolean.TRUE);
        resumed = new WeakReference<>(activity);
        if (activity instanceof LiveVideoReceivingActivity) {
            RtcDiagnostics.INSTANCE.report(activity,
                    activity.getIntent().getStringExtra("roomName"),
                    "incoming_ui_resumed", "ringing", "", diagnosticState());
        }
        // Read into a local so a setOnResume(null) between the check and the call cannot cause a
        // null call. It runs after resumed is set, so currentActivity inside the callback returns
        // this activity.
        Runnable callback = onResume;
        if (callback != null) callback.run();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the recorded one, so a late pause from another
        // activity does not wipe the current reference.
        if (resumed.get() == activity) resumed.clear();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        if (resumed.get() == activity) resumed.clear();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destruction repeats the stop cleanup, removing the activity from started and from
        // resumed.
        onActivityStopped(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity instanceof LiveVideoReceivingActivity) {
            RtcDiagnostics.INSTANCE.report(activity,
                    activity.getIntent().getStringExtra("roomName"),
                    "incoming_ui_created", "ringing", "", "");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
