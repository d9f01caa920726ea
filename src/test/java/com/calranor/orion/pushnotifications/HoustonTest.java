/*
 * Runs Houston requests through OrionNotificationManager against a local HoustonServer started for
 * each test. The staging and production bases point at it through the system properties that
 * HoustonManagerV2.post reads. Each expected string is compared with the next callback recorded by
 * RecordingEvents: the answer or data comes first and the error text last, and the error is empty
 * on success. Registration posts from a thread of its own, so results are read from the recorded
 * events rather than from the call.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import houston.HoustonServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HoustonTest {
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private final RecordingEvents events = new RecordingEvents();
    private HoustonServer houston;

    @Before
    public void start() throws Exception {
        houston = new HoustonServer();
        // post reads these properties on every request, so setting them here redirects calls at
        // once. The production base gets an address other than the server's, so a request sent to
        // the wrong base cannot succeed.
        System.setProperty("houston.url.staging", houston.url());
        System.setProperty("houston.url.prod", "http://127.0.0.1:9");
        // One test lowers the timeout to 300 ms and repoints staging. Setting both again before
        // every test keeps those changes from carrying over.
        manager.setTimeout(5000);
        manager.initialize(Robolectric.buildActivity(Activity.class).setup().get(), events);
    }

    @After
    public void stop() {
        houston.stop();
    }

    @Test
    public void registeredDevicesGetSegmentsFromWhatTheyRegistered() throws Exception {
        HashMap<String, String> accounts = new HashMap<>();
        accounts.put("steam", "s-1");
        // The accounts map is sent as the accounts object, and the segments that come back reflect
        // both the language and the steam account.
        manager.registerForHoustonNotifications(false, 7, "device-a", "token-a", "fr", accounts, events);
        assertEquals("registered error ", events.next());
        manager.getUserSegments(false, 7, "device-a", "fr", accounts, events);
        assertEquals("segments [\"language:fr\",\"account:steam\"] error ", events.next());

        manager.registerForHoustonNotifications(false, 7, "device-b", "token-b", "de", events);
        assertEquals("registered error ", events.next());
        // With null accounts the body has no accounts entry, so only the language segment comes
        // back.
        manager.getUserSegments(false, 7, "device-b", "de", null, events);
        assertEquals("segments [\"language:de\"] error ", events.next());
    }

    @Test
    public void userDataIsMergedBySetAndReplacedByReset() throws Exception {
        manager.registerForHoustonNotifications(false, 7, "device-c", "token-c", "en", events);
        assertEquals("registered error ", events.next());
        // set merges keys: after {"a":1} and then {"b":2}, the data holds both.
        manager.setUserData(false, 7, "device-c", "en", null, "{\"a\":1}", events);
        assertEquals("data {\"a\":1} error ", events.next());
        manager.setUserData(false, 7, "device-c", "en", null, "{\"b\":2}", events);
        assertEquals("data {\"a\":1,\"b\":2} error ", events.next());
        manager.getUserData(false, 7, "device-c", "en", null, "user-1", events);
        assertEquals("data {\"a\":1,\"b\":2} error ", events.next());
        // reset replaces the whole data: {"c":3} drops a and b, and a later get sees only c.
        manager.resetUserData(false, 7, "device-c", "en", null, "{\"c\":3}", events);
        assertEquals("data {\"c\":3} error ", events.next());
        manager.getUserData(false, 7, "device-c", "en", null, "user-1", events);
        assertEquals("data {\"c\":3} error ", events.next());
    }

    @Test
    public void failuresAreReportedAsErrors() throws Exception {
        manager.getUserData(false, 7, "never-registered", "en", null, "user-1", events);
        // A non-200 status throws "HTTP 404" in post. run reports it with an empty answer, hence
        // the two spaces after data.
        assertEquals("data  error HTTP 404", events.next());

        // A server that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket takes the connection into its backlog but never answers, so the 300 ms
            // read timeout fires. The error text is expected to contain "timed out".
            System.setProperty("houston.url.staging", "http://127.0.0.1:" + silent.getLocalPort());
            manager.setTimeout(300);
            manager.getUserSegments(false, 7, "device-a", "en", null, events);
            String call = events.next();
            assertTrue(call, call.startsWith("segments  error ") && call.toLowerCase().contains("timed out"));
        }
    }

    @Test
    public void isProdPicksTheProductionUrl() throws Exception {
        // The two properties are swapped, so only a request sent to the production base reaches
        // the server.
        System.setProperty("houston.url.prod", houston.url());
        System.setProperty("houston.url.staging", "http://127.0.0.1:9");
        manager.registerForHoustonNotifications(true, 7, "device-d", "token-d", "en", events);
        assertEquals("registered error ", events.next());
    }
}
