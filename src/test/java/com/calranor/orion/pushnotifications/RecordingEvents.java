/*
 * Records each PushNotificationsEvents callback as one line of text in a blocking queue, in the
 * order the calls arrive. This lets tests compare whole callbacks as strings and wait for
 * callbacks made on other threads.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The game's events as a test sees them: each call as one line, in order. */
class RecordingEvents implements PushNotificationsEvents {
    /**
     * A LinkedBlockingQueue lets callbacks add from any thread while the test waits on it.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    String next() throws InterruptedException {
        // poll returns null once 20 seconds pass with nothing queued, and the assertion turns that
        // into the failure "no callback came".
        String call = calls.poll(20, TimeUnit.SECONDS);
        assertNotNull("no callback came", call);
        return call;
    }

    public void OnRemoteRegistrationFinished(String token, String error) {
        // String concatenation prints a null argument as "null" and an empty one as nothing, so
        // tests can tell the two apart.
        calls.add("token " + token + " error " + error);
    }

    public void OnNotificationReceived(String notificationData, boolean isRemote, boolean isForeground,
                                       String houstonNotificationId, String houstonTemplateId, String houstonJobExecutionId) {
        calls.add("notification " + notificationData + " remote " + isRemote + " foreground " + isForeground
                + " ids " + houstonNotificationId + "/" + houstonTemplateId + "/" + houstonJobExecutionId);
    }

    public void OnHoustonRegistrationFinished(String error) {
        calls.add("registered error " + error);
    }

    public void OnUserDataReceived(String jsonData, String error) {
        calls.add("data " + jsonData + " error " + error);
    }

    public void OnUserSegmentsReceived(String segments, String error) {
        calls.add("segments " + segments + " error " + error);
    }
}
