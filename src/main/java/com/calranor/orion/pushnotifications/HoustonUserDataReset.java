package com.calranor.orion.pushnotifications;

import java.util.HashMap;

/**
 * Replaces the user data that Houston holds for the device with jsonData; reports the data held
 * afterwards through OnUserDataReceived.
 */
public class HoustonUserDataReset extends HoustonUserDataSet {
    public HoustonUserDataReset(boolean isProd, int productId, String deviceUid, String language, HashMap<String, String> accounts,
                                String jsonData, PushNotificationsEvents events) {
        super("userdata/reset", isProd, productId, deviceUid, language, accounts, jsonData, events);
    }
}
