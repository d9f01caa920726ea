package com.calranor.orion.pushnotifications;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications on AlarmManager and NotificationManager. Each one gets an id, remembered in
 * SharedPreferences until it shows or is cancelled. Its alarm's broadcast comes back to this class,
 * the receiver declared in the manifest, which posts the notification on the default channel.
 */
public class LocalNotificationHelper extends BroadcastReceiver {
    static final String CHANNEL_ID = "orion_default";
    private static final String PREFERENCES = "orion_local_notifications";
    private static final String IDS = "ids";
    private static final String LAST_ID = "lastId";

    /** Whether the app may post notifications: POST_NOTIFICATIONS granted from API 33, and notifications enabled. */
    public static boolean checkPermissions(Context context) {
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return granted && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static void createDefaultChannel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Sets an alarm at timeMs, a time since the epoch, that posts the notification; returns its id. */
    public static int scheduleNotificationWithUnixTime(Context context, Intent launchIntent, String title, String content,
                                                       long timeMs, String payload) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int id = preferences.getInt(LAST_ID, 0) + 1;
        Set<String> ids = ids(preferences);
        ids.add(String.valueOf(id));
        preferences.edit().putInt(LAST_ID, id).putStringSet(IDS, ids).commit();

        Intent alarm = new Intent(context, LocalNotificationHelper.class)
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("content", content)
                .putExtra("payload", payload)
                .putExtra("launchIntent", launchIntent);
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, timeMs, alarmIntent(context, id, alarm));
        Logger.logInfo("LocalNotificationHelper: scheduled " + id + " at " + timeMs);
        return id;
    }

    /** Removes the alarm and the shown notification of id, and forgets the id. */
    public static void cancel(Context context, int id) {
        PendingIntent alarm = alarmIntent(context, id, new Intent(context, LocalNotificationHelper.class));
        context.getSystemService(AlarmManager.class).cancel(alarm);
        alarm.cancel();
        context.getSystemService(NotificationManager.class).cancel(id);
        forget(context, id);
    }

    public static void cancelAll(Context context) {
        for (String id : ids(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))) {
            cancel(context, Integer.parseInt(id));
        }
    }

    private static PendingIntent alarmIntent(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void forget(Context context, int id) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Set<String> ids = ids(preferences);
        ids.remove(String.valueOf(id));
        preferences.edit().putStringSet(IDS, ids).commit();
    }

    /** A copy of the remembered ids, since the set that SharedPreferences returns must not be changed. */
    private static Set<String> ids(SharedPreferences preferences) {
        return new HashSet<>(preferences.getStringSet(IDS, new HashSet<>()));
    }

    /**
     * The alarm came. In the foreground the manager reports the notification at once if its
     * callback option is on, and it is posted only if showing in the foreground is on; in the
     * background it is always posted. Tapping it opens the launch intent with the local extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        Intent launchIntent = intent.getParcelableExtra("launchIntent");
        Intent local = new Intent(launchIntent)
                .putExtra("mx_local", true)
                .putExtra("mx_payload", intent.getStringExtra("payload"));
        forget(context, id);

        OrionNotificationManager manager = OrionNotificationManager.getInstance();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            if (manager.getTriggerForegroundNotificationsCallback()) {
                manager.checkAppWasOpenedViaNotification(new Intent(local).putExtra("mx_received_in_foreground_local", "true"));
            }
            if (!manager.getShowNotificationsInForeground()) {
                return;
            }
        }

        Intent tap = new Intent(local)
                .putExtra("mx_received_from_notification_center", "true")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        createDefaultChannel(context);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }
}
