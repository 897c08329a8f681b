package cn.telrenix.im.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.chat.base.StandIn;
import com.lorvevan.wukongim.message.ImPeer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.api.ApiServer;
import stubs.im.ImServer;

/** Not a test (surefire does not pick it up): run by AppLauncher.main (run-app.sh). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchSession {
    /**
     * The screen in front; home clears controller but keeps this field, so dump still prints the
     * last screen.
     */
    private Activity activity;
    /**
     * Service controllers keyed by class name: created at the first start intent and reused for
     * every later one.
     */
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    /**
     * Shared across all services, so start ids rise by one from 1 over the whole session.
     */
    private int startId;
    /**
     * The last toast already printed, so dump reports each toast once.
     */
    private Toast toast;
    private ActivityController<? extends Activity> controller;
    private ImServer imServer;
    /**
     * Uses the same uid as the signed-in user, whom the friends call and whose calls they answer.
     */
    private final CallingFriends friends = new CallingFriends(System.getProperty("launch.uid", "u_me"));

    @Test public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The stand-ins, and a returning user: the uid and token the API stand-in issued, with the
        // privacy agreement accepted (as the tests sign in).
        StandIn.login(System.getProperty("launch.uid", "u_me"));
        imServer = new ImServer(ImServer.PORT, ApiServer::checkToken);
        // The returning user granted the microphone and camera before (calls ask for them).
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        // The device's media player knows the app's sounds, each taken as 2 minutes long: Robolectric's
        // player schedules each loop's end twice, so a short ringtone looping through a 60 s ring would
        // flood the main looper.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(120_000, 0));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        System.out.println("launching " + intent.getComponent().getClassName());
        // The launcher's component name is loaded as a class because buildActivity takes a Class.
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        start(cls, intent);
        settle();
        dump();
        shot(System.getProperty("launch.png", "target/screenshots/launch.png"));
        // Boolean.getBoolean is true only for the property value "true", ignoring case; otherwise
        // the session ends after the first screen and screenshot.
        if (!Boolean.getBoolean("launch.interactive")) return;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> "); System.out.flush();
        // The update clause prints the next prompt after each command; the loop ends at end of
        // input or on quit.
        for (String line; (line = in.readLine()) != null; System.out.print("> "), System.out.flush()) {
            // w[0] is the command word and w[1] the rest of the line, unsplit; an empty line
            // yields the single word "", which the switch ignores.
            String[] w = line.trim().split("\\s+", 2);
            switch (w[0]) {
                // After a click the app may start services or another screen, so the session
                // settles, follows a started activity and prints the screen in front.
                case "click": case "longclick": click(w[1], w[0].equals("longclick")); settle(); follow(); dump(); break;
                case "open": open(w[1].split("\\s+")); settle(); dump(); break;
                // Pauses and stops the front screen as the home key would; with controller
                // cleared, the next start does not pause it again.
                case "home": if (controller != null) controller.pause().stop(); controller = null; System.out.println("no screen in front"); break;
                // The limit of 2 keeps spaces inside the JSON; posted notifications are printed
                // instead of the screen.
                case "im": im(w[1].split("\\s+", 2)); settle(); notifications(); break;
                case "notifications": notifications(); break;
                case "tap": tap(Integer.parseInt(w[1])); settle(); dump(); break;
                case "type": type(w.length > 1 ? w[1] : ""); break;
                // The friend's room name is printed, and follow picks up an incoming call screen
                // if the app started one.
                case "call": String[] c = w[1].split("\\s+"); System.out.println("room " + friends.call(c[0], Integer.parseInt(c[1]))); settle(); follow(); dump(); break;
                case "answer": System.out.println(friends.answer(w[1]) ? "answered" : "no call ringing for " + w[1]); settle(); dump(); break;
                case "fingerprint":
                    // Acts only while a biometric prompt is showing.
                    if (org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() == null) { System.out.println("no biometric prompt"); break; }
                    org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); settle(); dump(); break;
                case "dump": dump(); break;
                case "shot": shot(w.length > 1 ? w[1] : "target/screenshots/shot.png"); break;
                case "wait": for (long t = Long.parseLong(w[1]); t > 0; t -= 100) { idle(Duration.ofMillis(100)); Thread.sleep(100); } follow(); dump(); break;
                case "quit": return;
                case "": break;
                // Any unknown word prints the command list.
                default: System.out.println("commands: click ID|TEXT | longclick ID|TEXT | open CLASS [KEY=s:|b:|i:|z:VALUE ...] | home | im FROM_UID JSON"
                        + " | notifications | tap NOTIFICATION_ID | type TEXT | fingerprint | call FROM_UID CALL_TYPE | answer UID | dump | shot FILE | wait MS | quit");
            }
        }
    }

    /** Starts an activity of the manifest with typed extras (s: String, b: byte, i: int, z: boolean), as its caller would. */
    private void open(String[] w) throws Exception {
        Intent intent = new Intent().setClassName(activity, w[0]);
        for (int i = 1; i < w.length; i++) {
            // key is the text before '='; v starts three characters further on, after '=', the
            // type letter and ':'; e.g. "flag=z:true" gives key "flag", letter 'z' and value
            // "true".
            String key = w[i].substring(0, w[i].indexOf('=')), v = w[i].substring(key.length() + 3);
            // Any letter other than b, i or z, s included, stores the value as a String.
            switch (w[i].charAt(key.length() + 1)) {
                case 'b': intent.putExtra(key, Byte.parseByte(v)); break;
                case 'i': intent.putExtra(key, Integer.parseInt(v)); break;
                case 'z': intent.putExtra(key, Boolean.parseBoolean(v)); break;
                default: intent.putExtra(key, v);
            }
        }
        // w[0] has to be a class name the test classpath can load.
        start(Class.forName(w[0]).asSubclass(Activity.class), intent);
    }

    /** Opens the screen in front; the one it covers is paused and stopped, as the system does. */
    private void start(Class<? extends Activity> cls, Intent intent) {
        // A finishing screen is left alone; the covered screen is never destroyed, so it stays
        // stopped.
        if (controller != null && !controller.get().isFinishing()) controller.pause().stop();
        // setup takes the new screen through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(cls, intent).setup();
        activity = controller.get();
    }

    /** A message to the signed-in user from another uid, through the IM stand-in: e.g. im u_bob {"type":8,"fileName":"a.pdf"}. */
    private void im(String[] w) throws Exception {
        // The peer connects as the sender uid and is closed after its single send.
        try (ImPeer peer = new ImPeer(imServer, w[0])) {
            peer.send(System.getProperty("launch.uid", "u_me"), new JSONObject(w[1]));
        }
    }

    private StatusBarNotification[] posted() {
        return ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private void notifications() {
        for (StatusBarNotification n : posted()) {
            Bundle extras = n.getNotification().extras;
            // Title and text come from the android.title and android.text extras; number is the
            // notification's count.
            System.out.println("notification " + n.getId() + " \"" + extras.getCharSequence("android.title") + "\" \""
                    + extras.getCharSequence("android.text") + "\" number=" + n.getNotification().number);
        }
    }

    /** Taps the notification: its intent starts the activity it names, with its extras. */
    private void tap(int id) throws Exception {
        // Every posted notification with that id is tapped; an unknown id does nothing.
        for (StatusBarNotification n : posted()) {
            if (n.getId() != id) continue;
            // Sending the content intent records the start on the application, where the next line
            // reads it back.
            n.getNotification().contentIntent.send();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        }
    }

    /**
     * Advances the main looper's clock by d and runs the tasks that become due.
     */
    private void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    // The stand-ins answer on other threads: let the main looper run while their replies arrive.
    // The services the app started run as the system would run them: created once, then each start.
    private void settle() throws Exception {
        // Twenty rounds of 100 ms of looper time and 100 ms of real time, about two seconds of
        // each.
        for (int i = 0; i < 20; i++) {
            // Start intents queued during a round are run in the next round.
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = s.getComponent().getClassName();
                if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
                // Each intent gets onStartCommand with no flags and the next start id.
                services.get(name).withIntent(s).startCommand(0, ++startId);
            }
            idle(Duration.ofMillis(100)); Thread.sleep(100);
        }
    }

    /** Clicks the view with that id, else the one showing that text in the open dialog or the screen. */
    private void click(String idName, boolean longPress) {
        // getIdentifier returns 0 for an unknown id name, which sends the search to view texts:
        // the open dialog's first, then the screen's.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null && dialog() != null) v = withText(dialog().getWindow().getDecorView(), idName);
        if (v == null) v = withText(activity.getWindow().getDecorView(), idName);
        if (v == null) { System.out.println("no view with id or text " + idName); return; }
        // Pressed while it is clicked, as under a finger (switches act only on pressed taps).
        v.setPressed(true);
        // Prints what performClick or performLongClick returned, which is true when a listener
        // handled it.
        System.out.println((longPress ? "longclick " : "click ") + idName + " -> " + (longPress ? v.performLongClick() : v.performClick()));
        v.setPressed(false);
    }

    /** Types the text into the first text field of the open dialog, else of the screen. */
    private void type(String text) {
        // A showing dialog takes the text before the screen behind it.
        View field = dialog() != null ? firstEditText(dialog().getWindow().getDecorView()) : null;
        if (field == null) field = firstEditText(activity.getWindow().getDecorView());
        // The text is then set directly, with no key events.
        if (field == null) { System.out.println("no text field"); return; }
        ((EditText) field).setText(text);
        System.out.println("typed \"" + text + "\"");
    }

    /**
     * Depth-first; returns the first EditText in pre-order, null when there is none.
     */
    private static View firstEditText(View v) {
        if (v instanceof EditText) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = firstEditText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches the whole text exactly, case included, searching depth-first.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Starts the activity the screen asked for, as the system would. */
    private void follow() throws Exception {
        // Consumes only the next started activity; one with no component is dropped without
        // starting anything.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return;
        System.out.println("started " + next.getComponent().getClassName());
        start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        // The new screen gets its own settle, so its services and replies are handled too.
        settle();
    }

    private void dump() {
        System.out.println("screen of " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")"
                + (activity.isFinishing() ? ", finishing" : ""));
        dump(activity.getWindow().getDecorView(), "  ");
        // Reports a toast only when a different Toast object is the latest.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        if (org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null) System.out.println("biometric prompt (fingerprint to pass it)");
        if (dialog() != null) {
            System.out.println("dialog");
            dump(dialog().getWindow().getDecorView(), "  ");
        }
    }

    private void dump(View v, String indent) {
        // A view that is not VISIBLE is skipped together with its children.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids that are not resource entries throw here, and the view is printed without a
            // name.
            try { s.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof android.widget.Checkable) s.append(((android.widget.Checkable) v).isChecked() ? " on" : " off");
        // Bounds are the left and top within the parent, then width x height in pixels.
        s.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private void shot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode draws real pixels
        // into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(path);
        // Creates any missing folders on the way to the file.
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        // PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot " + f.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }
}
