/*
 * Sends jsonData as the data entry of the shared Request body, to userdata/set by default. A
 * subclass can reuse the same body with its own action through the package-private constructor.
 * The answer's JSON text, or "" with the error, goes to OnUserDataReceived.
 */
package com.calranor.orion.pushnotifications;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Merges the keys of jsonData into the user data that Houston holds for the device; reports the
 * data held afterwards through OnUserDataReceived.
 */
public class HoustonUserDataSet extends HoustonManagerV2.Request {
    private final String jsonData;

    public HoustonUserDataSet(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts,
                              String jsonData, PushNotificationsEvents events) {
        this("userdata/set", isProd, productId, deviceUid, language, accounts, jsonData, events);
    }

    /**
     * Package-private so that a subclass picks the action; HoustonUserDataReset passes
     * userdata/reset here.
     */
    HoustonUserDataSet(String action, boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts,
                       String jsonData, PushNotificationsEvents events) {
        super(action, isProd, productId, deviceUid, language, accounts, events);
        this.jsonData = jsonData;
    }

    @Override
    void addTo(JSONObject body) throws JSONException {
        // jsonData is parsed only when the request runs. Text that is not a JSON object makes this
        // throw JSONException, which run catches, so nothing is posted and the parse message is
        // reported as the error with an empty answer.
        body.put("data", new JSONObject(jsonData));
    }

    @Override
    void report(String answer, String error) {
        events.OnUserDataReceived(answer, error);
    }
}
