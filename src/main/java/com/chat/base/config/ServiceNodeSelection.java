/*
 * Saves the chosen node id in the "service_node_selection" preferences and applies it. initialize
 * must run first: it loads the saved id into ServiceNode, and without it switchAndRestart returns
 * false. A switch commits the new id and then hands off to ServiceNodeRestartActivity, which
 * replaces this process.
 */
package com.chat.base.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

/** Persists and applies the user's service-node choice. */
public final class ServiceNodeSelection {

    /**
     * Stays null until initialize runs.
     */
    private static SharedPreferences selection;

    private ServiceNodeSelection() {}

    public static void initialize(Context context) {
        selection = context.getSharedPreferences("service_node_selection", Context.MODE_PRIVATE);
        // Gives null when no node has been saved yet.
        ServiceNode.initialize(selection.getString("selected", null));
    }

    public static boolean switchAndRestart(Activity activity, ServiceNode node) {
        if (!ServiceNode.canSwitch(WKConfig.getInstance().getUid(), WKConfig.getInstance().getToken())) {
            return false;
        }
        // Selecting the current node counts as success with no restart.
        if (node == ServiceNode.current()) return true;
        // commit() writes synchronously, so the new id is on disk before this process is killed; a
        // failed write returns false and nothing restarts.
        if (selection == null || !selection.edit().putString("selected", node.id).commit()) return false;

        Intent intent = new Intent(activity, ServiceNodeRestartActivity.class);
        // The restart activity kills and waits for this pid before relaunching.
        intent.putExtra("old_pid", Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
        return true;
    }
}
