/*
 * Posts only the shared device fields to Houston's segments action, since addTo is not overridden.
 * The answer text, or "" with the error, goes to OnUserSegmentsReceived.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;

/** Gets the device's segments, a JSON array; reports them through OnUserSegmentsReceived. */
public class HoustonUserSegmentsGet extends HoustonManagerV2.Request {
    public HoustonUserSegmentsGet(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts,
                                  PushNotificationsEvents events) {
        super("segments", isProd, productId, deviceUid, language, accounts, events);
    }

    @Override
    void report(String answer, String error) {
        events.OnUserSegmentsReceived(answer, error);
    }
}
