package cn.telrenix.im.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app the way a user would, with Robolectric as the "device": boots the Robolectric
 * environment (via JUnitCore), launches the manifest's MAIN/LAUNCHER activity, prints the screen
 * and writes a PNG. Commands on stdin (click ID|TEXT, longclick ID|TEXT, open CLASS, dump, shot
 * FILE, wait MS, quit) drive it further.
 */
public final class AppLauncher {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(LaunchSession.class);
        for (Failure f : r.getFailures()) { System.err.println(f.getTrace()); }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
