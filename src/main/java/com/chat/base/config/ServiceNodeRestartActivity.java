/*
 * Activity that restarts the app after a node switch. It takes the old process id from its intent,
 * kills that process and polls the running process list every 100 ms. Once the old process is gone
 * or the retries run out, it launches the app's launch intent in a cleared task and then ends its
 * own process.
 */
package com.chat.base.config;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/** Relaunches the app after its previous process has fully terminated. */
public final class ServiceNodeRestartActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int oldPid = getIntent().getIntExtra("old_pid", -1);
        // A missing extra (-1) or this very process means there is nothing to wait for, so the
        // activity just closes.
        if (oldPid <= 0 || oldPid == Process.myPid()) {
            finish();
            return;
        }
        Process.killProcess(oldPid);
        awaitOldProcess(oldPid, 0);
    }

    private void awaitOldProcess(int oldPid, int attempt) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean running = false;
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == oldPid) {
                    running = true;
                    break;
                }
            }
        }
        // Attempts run from 0 to 20, giving at most 21 checks over about 2 seconds; after that the
        // app is relaunched even if the old pid is still listed.
        if (running && attempt < 20) {
            handler.postDelayed(() -> awaitOldProcess(oldPid, attempt + 1), 100);
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
        // Ending this process as well means nothing it loaded stays alive next to the relaunched
        // app.
        Process.killProcess(Process.myPid());
    }
}
