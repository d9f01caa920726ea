/*
 * Asks Houston's userdata/get action for the data stored under one user id of the device. The
 * shared Request body gets a userId entry, and the answer's JSON text, or "" with the error, goes
 * to OnUserDataReceived.
 */
package com.calranor.orion.pushnotifications;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/** Gets the user data that Houston holds for the device; reports it through OnUserDataReceived. */
public class HoustonUserDataGet extends HoustonManagerV2.Request {
    private final String userId;

    public HoustonUserDataGet(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts,
                              String userId, PushNotificationsEvents events) {
        super("userdata/get", isProd, productId, deviceUid, language, accounts, events);
        this.userId = userId;
    }

    @Override
    void addTo(JSONObject body) throws JSONException {
        // A null userId makes org.json's put drop the key rather than send a null value.
        body.put("userId", userId);
    }

    @Override
    void report(String answer, String error) {
        events.OnUserDataReceived(answer, error);
    }
}
