/*
 * Drives local notifications through OrionNotificationManager under Robolectric. The shadow
 * AlarmManager is used to inspect and fire alarms, and the shadow NotificationManager to see what
 * was posted. A fired alarm's broadcast reaches LocalNotificationHelper.onReceive once the main
 * looper is idled, and foreground or background is faked through the shadow ActivityManager's
 * process list. The manager is a shared singleton, so each test first turns both foreground
 * options off and puts the app in the background.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private final RecordingEvents events = new RecordingEvents();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);

    @Before
    public void initialize() {
        manager.initialize(activity, events);
        // The singleton keeps these options between tests, and inTheForegroundTheOptionsDecide
        // turns them on, so they are reset here.
        manager.enableNotificationsInForeground(false);
        manager.enableForegroundNotificationsCallback(false);
        setForeground(false);
    }

    /**
     * onReceive asks getMyMemoryState for this process's importance. Listing one process with this
     * pid and either foreground or cached importance decides which branch it takes.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private void fireNextAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
        // peekNextScheduledAlarm. Idling the main looper lets the sent broadcast reach onReceive.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledNotificationShowsWhenDueAndTappingReportsItsPayload() throws Exception {
        // now is read before scheduling, so a 90 s delay must land between now + 90000 and the
        // time read after the call.
        long now = System.currentTimeMillis();
        int id = manager.scheduleLocalNotificationWithSeconds("Title", "Content", 90, "payload-1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
        // Ids come from lastId + 1 in SharedPreferences, so a second schedule gets a different id.
        assertNotEquals(id, manager.scheduleLocalNotificationWithUnixTime("Other", "Other", now + 1000000, "p2"));

        fireNextAlarm();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Title", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LocalNotificationHelper.CHANNEL_ID, posted.get(0).getChannelId());
        // In the background the alarm only posts the notification, and no callback comes until the
        // tap.
        assertNull(events.calls.poll());

        // The saved intent is the tap intent that onReceive built, carrying mx_local, mx_payload
        // and mx_received_from_notification_center. The manager is expected to report it as a
        // local, background notification with payload-1 and no Houston ids.
        manager.checkAppWasOpenedViaNotification(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertEquals("notification payload-1 remote false foreground false ids //", events.next());
        // Cancels the second, still pending alarm and forgets its id.
        manager.clearAllScheduledNotifications();
    }

    @Test
    public void clearingRemovesScheduledAlarms() {
        int first = manager.scheduleLocalNotificationWithSeconds("a", "a", 60, "");
        manager.scheduleLocalNotificationWithSeconds("b", "b", 60, "");
        // cancel rebuilds a PendingIntent with the same request code and receiver class. That
        // matches the scheduled one, so only that alarm is removed.
        manager.clearScheduledNotification(first);
        assertEquals(1, alarms.getScheduledAlarms().size());
        manager.scheduleLocalNotificationWithSeconds("c", "c", 60, "");
        // Every id still remembered in SharedPreferences is cancelled, which removes both
        // remaining alarms.
        manager.clearAllScheduledNotifications();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void permissionIsAskedForAndTheDefaultChannelMade() {
        // Expected to ask for POST_NOTIFICATIONS and to create the default channel.
        manager.requestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(notifications.getNotificationChannel(LocalNotificationHelper.CHANNEL_ID));
        // From API 33 on, checkPermissions needs the runtime grant. Before the grant it is false,
        // and granting alone turns it true.
        assertFalse(manager.checkNotificationPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(manager.checkNotificationPermission());
    }

    @Test
    public void inTheForegroundTheOptionsDecide() throws Exception {
        setForeground(true);
        // In the foreground with both options off, onReceive returns before posting and makes no
        // callback.
        manager.scheduleLocalNotificationWithSeconds("t", "c", 1, "quiet");
        fireNextAlarm();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(events.calls.poll());

        manager.enableNotificationsInForeground(true);
        manager.enableForegroundNotificationsCallback(true);
        assertTrue(manager.getShowNotificationsInForeground() && manager.getTriggerForegroundNotificationsCallback());
        // With both options on, the callback gets the local intent marked as received in the
        // foreground, and the notification is still posted.
        manager.scheduleLocalNotificationWithSeconds("t", "c", 1, "loud");
        fireNextAlarm();
        assertEquals("notification loud remote false foreground true ids //", events.next());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
