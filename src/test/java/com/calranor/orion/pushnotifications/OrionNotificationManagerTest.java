/*
 * Tests the notification manager under Robolectric, with each of its callbacks recorded as one
 * line of text by RecordingEvents. Every test takes the manager from getInstance and initializes
 * it with a Robolectric activity. The first test clears the static isInitialized field through
 * reflection so it can start from an uninitialized manager. Together the tests check notification
 * reporting, the Firebase token and the settings screen.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class OrionNotificationManagerTest {
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private final RecordingEvents events = new RecordingEvents();

    /**
     * The custom extra is reported as the notification data, and mx_id, mx_template and
     * mx_job_execution_id are reported as the three ids, which gives "ids n1/t1/j1". This intent
     * has no foreground extra, so it is reported with foreground false.
     */
    private static Intent remote() {
        return new Intent().putExtra("custom", "{\"reward\":1}").putExtra("mx_remote", "true")
                .putExtra("mx_id", "n1").putExtra("mx_template", "t1").putExtra("mx_job_execution_id", "j1");
    }

    @Test
    public void initializeReportsTheLaunchingNotificationThatCameBeforeIt() throws Exception {
        // The game may check its launching intent before it initializes the manager.
        Field initialized = OrionNotificationManager.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        // Passing null to set works because the field is static. setAccessible lets reflection
        // write it whatever its access modifier.
        initialized.set(null, false);
        // The activity is launched with the remote intent, so the manager finds those extras in
        // the activity's own intent.
        Activity activity = Robolectric.buildActivity(Activity.class, remote()).setup().get();
        manager.checkAppWasOpenedViaNotification(activity);
        // Checking before initialize neither initializes the manager nor, as the next assertion
        // shows, loses the notification.
        assertFalse(manager.isInitialized());

        OrionNotificationManager.enableDebug(true);
        manager.initialize(activity, events);
        assertTrue(manager.isInitialized());
        // The notification seen before initialize is delivered during initialize.
        assertEquals("notification {\"reward\":1} remote true foreground false ids n1/t1/j1", events.next());
        manager.checkAppWasOpenedViaNotification(activity);
        // poll returns null at once instead of waiting like next(). Checking the same activity a
        // second time gives no second callback.
        assertNull(events.calls.poll());
    }

    @Test
    public void deviceTokenComesFromFirebaseAndIsAskedForAgainAfterSetTokenNull() throws Exception {
        manager.initialize(Robolectric.buildActivity(Activity.class).setup().get(), events);
        manager.registerForRemoteNotifications(events);
        String call = events.next();
        // The token is the text between "token " and " error ".
        String token = call.substring("token ".length(), call.indexOf(" error "));
        assertFalse(token.isEmpty());
        // The call ends in " error " with nothing after it, so the error argument was an empty
        // string; a null would have printed "null".
        assertEquals("token " + token + " error ", call);
        assertEquals(token, manager.getToken());

        manager.setToken(null);
        // setToken(null) leaves getToken returning "" rather than null.
        assertEquals("", manager.getToken());
        // Clearing the token causes another registration callback. The token in it is the same
        // because the FirebaseMessaging in use here makes one token and keeps it.
        assertEquals(call, events.next());
        assertEquals(token, manager.getToken());
    }

    @Test
    public void notificationIntentsAreReportedOnceWithTheirKind() throws Exception {
        manager.initialize(Robolectric.buildActivity(Activity.class).setup().get(), events);
        // Drops anything that initialize queued, so the polls below see only the intents checked
        // here.
        events.calls.clear();

        Intent remote = remote().putExtra("mx_received_in_foreground_push", "true");
        manager.checkAppWasOpenedViaNotification(remote);
        assertEquals("notification {\"reward\":1} remote true foreground true ids n1/t1/j1", events.next());
        manager.checkAppWasOpenedViaNotification(remote);
        // The same Intent object checked twice is reported only once.
        assertNull(events.calls.poll());

        manager.checkAppWasOpenedViaNotification(new Intent().putExtra("mx_local", true).putExtra("mx_payload", "p")
                .putExtra("mx_received_in_foreground_local", "true").putExtra("mx_received_from_notification_center", "true"));
        // The local payload extra becomes the data and remote is false. The ids are three empty
        // strings, so "" + "/" + "" + "/" + "" gives "//".
        assertEquals("notification p remote false foreground false ids //", events.next());

        manager.checkAppWasOpenedViaNotification(new Intent().putExtra("origin", "helpshift").putExtra("mx_remote", "true"));
        // An intent with origin "helpshift" is reported with that origin as its data.
        assertEquals("notification helpshift remote true foreground false ids //", events.next());

        manager.checkAppWasOpenedViaNotification(new Intent().putExtra("mx_local", "true").putExtra("other", "x"));
        // Here mx_local is the string "true" rather than a boolean, and there is no payload, so no
        // callback comes.
        assertNull(events.calls.poll());
    }

    @Test
    public void openDeviceNotificationSettingsShowsThisGamesSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.initialize(activity, events);
        manager.openDeviceNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent names this app's package in the extra that Android reads to open
        // that app's notification settings.
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
