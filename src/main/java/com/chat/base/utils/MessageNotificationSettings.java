/*
 * Checks whether the system will deliver chat notifications the way the app's sound and vibration
 * switches expect, and builds intents for the matching settings screen. selectedChannelId picks
 * the channel for the current switch settings. inspect then checks the app switch, the channel
 * group, importance, sound and badge in turn, and reports the first problem as an Issue, or null
 * if it finds none. settingsIntent and channelSettingsIntent turn an Issue into a settings intent,
 * and open starts it, falling back to the app details screen.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public final class MessageNotificationSettings {
    private MessageNotificationSettings() {
    }

    /**
     * The constants follow the order in which inspect runs its checks.
     */
    public enum Reason {
        APP_DISABLED,
        CHANNEL_DISABLED,
        CHANNEL_QUIET,
        SOUND_DISABLED,
        BADGES_DISABLED
    }

    public static final class Issue {
        public final Reason reason;
        public final String channelId;

        private Issue(Reason reason, String channelId) {
            this.reason = reason;
            this.channelId = channelId;
        }

        /**
         * channelId is null for app-wide and group problems, so the key reads like
         * "APP_DISABLED:null"; the same reason on different channels gives different keys.
         */
        public String key() {
            return reason.name() + ":" + channelId;
        }
    }

    public static String selectedChannelId(Context context, boolean soundEnabled, boolean vibrationEnabled) {
        String channelId;
        // The four switch settings map to three suffixed ids and the base id; for example, sound
        // off with vibration on adds "_mute_vibrate".
        if (!soundEnabled) {
            channelId = "wk_new_msg_notification_v2"
                    + (vibrationEnabled ? "_mute_vibrate" : "_mute");
        } else if (!vibrationEnabled) {
            channelId = "wk_new_msg_notification_v2" + "_sound_only";
        } else {
            channelId = "wk_new_msg_notification_v2";
        }
        // The composed id goes through NotificationCompatUtil.getChannelSettingsId, and its result
        // is the id that is looked up.
        return NotificationCompatUtil.getChannelSettingsId(context, channelId);
    }

    public static Issue inspect(Context context, boolean soundEnabled, boolean vibrationEnabled) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return new Issue(Reason.APP_DISABLED, null);
        }
        // Before O there are no channels, so once the app switch is on there is nothing more to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        String channelId = selectedChannelId(context, soundEnabled, vibrationEnabled);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A channel that does not exist yet is not reported as a problem.
        if (channel == null) {
            return null;
        }
        if (isGroupBlocked(manager, channel)) {
            // A blocked group carries a null channelId, so settingsIntent opens the app-level page
            // instead of the channel page.
            return new Issue(Reason.CHANNEL_DISABLED, null);
        }
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return new Issue(Reason.CHANNEL_DISABLED, channelId);
        }
        // The importance and sound checks run only when the app wants sound; the badge check below
        // runs either way.
        if (soundEnabled && channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
            return new Issue(Reason.CHANNEL_QUIET, channelId);
        }
        if (soundEnabled && channel.getSound() == null) {
            return new Issue(Reason.SOUND_DISABLED, channelId);
        }
        if (!channel.canShowBadge()) {
            return new Issue(Reason.BADGES_DISABLED, channelId);
        }
        return null;
    }

    public static Intent settingsIntent(Context context, Issue issue) {
        return channelSettingsIntent(context, issue == null ? null : issue.channelId);
    }

    public static Intent channelSettingsIntent(Context context, String candidateChannelId) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // On O and later the channel page is chosen only when the channel exists, its group is not
        // blocked and the app switch is on; otherwise the app-level page is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = candidateChannelId == null
                    ? null : manager.getNotificationChannel(candidateChannelId);
            boolean showChannel = channel != null
                    && !isGroupBlocked(manager, channel)
                    && NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (showChannel) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, candidateChannelId);
            }
        } else {
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static boolean isGroupBlocked(NotificationManager manager, NotificationChannel channel) {
        // Group blocking can only be read from P on; earlier versions and channels without a group
        // count as not blocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || channel.getGroup() == null) {
            return false;
        }
        NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
        return group != null && group.isBlocked();
    }

    public static void open(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // If the chosen screen cannot be started, the app details page is tried. A second
            // failure is swallowed, so open never throws either of these two exceptions.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            if (!(context instanceof Activity)) {
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(fallback);
            } catch (ActivityNotFoundException | SecurityException ignoredAgain) {
            }
        }
    }
}
