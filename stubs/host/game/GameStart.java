// Stand-in for the game (its engine, activity and native library are hosts of this project): does
// the game's part of the start under Robolectric, with the Houston stand-in on 127.0.0.1. The
// README's start command runs it; it is not part of the test run.
package game;

import android.app.Activity;

import com.calranor.orion.pushnotifications.OrionNotificationManager;
import com.calranor.orion.pushnotifications.PushNotificationsEvents;
import com.calranor.privacycore.NetworkRequest;

import houston.HoustonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private final CountDownLatch houstonRegistered = new CountDownLatch(1);

    private final PushNotificationsEvents events = new PushNotificationsEvents() {
        public void OnRemoteRegistrationFinished(String token, String error) {
            System.out.println("OnRemoteRegistrationFinished token=\"" + token + "\" error=\"" + error + "\"");
        }

        public void OnNotificationReceived(String notificationData, boolean isRemote, boolean isForeground,
                                           String houstonNotificationId, String houstonTemplateId, String houstonJobExecutionId) {
            System.out.println("OnNotificationReceived data=\"" + notificationData + "\" isRemote=" + isRemote
                    + " isForeground=" + isForeground + " id=\"" + houstonNotificationId + "\" template=\""
                    + houstonTemplateId + "\" jobExecution=\"" + houstonJobExecutionId + "\"");
        }

        public void OnHoustonRegistrationFinished(String error) {
            System.out.println("OnHoustonRegistrationFinished error=\"" + error + "\"");
            houstonRegistered.countDown();
        }

        public void OnUserDataReceived(String jsonData, String error) {
            System.out.println("OnUserDataReceived data=" + jsonData + " error=\"" + error + "\"");
        }

        public void OnUserSegmentsReceived(String segments, String error) {
            System.out.println("OnUserSegmentsReceived segments=" + segments + " error=\"" + error + "\"");
        }
    };

    @Test
    public void start() throws Exception {
        HoustonServer houston = new HoustonServer();
        System.setProperty("houston.url.prod", houston.url());
        System.setProperty("houston.url.staging", houston.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        OrionNotificationManager.enableDebug(true);
        OrionNotificationManager manager = OrionNotificationManager.getInstance();
        manager.initialize(activity, events);
        manager.registerForRemoteNotifications(events);
        manager.registerForHoustonNotifications(false, 1001, "game-device-1", manager.getToken(), "en", events);
        houstonRegistered.await(30, TimeUnit.SECONDS);

        // The game's native code sends a request through the privacy core; the answer goes to the
        // native library's OnResponseReceived, which prints it.
        CountDownLatch answered = new CountDownLatch(1);
        NetworkRequest request = new NetworkRequest();
        String segmentsRequest = "{\"productId\":1001,\"deviceUid\":\"game-device-1\"}";
        request.ExecuteRequest(1, 2, houston.url() + "/segments", "POST", new String[]{"Content-Type", "application/json"}, 10, segmentsRequest);
        // Requests run one after another, so this one's answer comes after the native one's.
        request.ExecuteRequest(houston.url() + "/segments", "POST", (callback, state, code, data, headers) -> answered.countDown(),
                null, 10, segmentsRequest);
        answered.await(30, TimeUnit.SECONDS);
        houston.stop();
    }
}
