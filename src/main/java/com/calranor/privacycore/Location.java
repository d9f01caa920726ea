/*
 * Returns a two-letter country code, taken either from the device's configured locale or from the
 * SIM, both read through the given Activity.
 */
package com.calranor.privacycore;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class Location {
    // =============================================================================//
    // Public Methods
    // =============================================================================//
    public static String getDeviceLocale(final Activity mainActivity) {
        // Country of the device's configured locale
        return mainActivity.getResources().getConfiguration().locale.getCountry();
    }

    public static String getSimLocale(final Activity mainActivity) {
        TelephonyManager tm = (TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // May be an empty string when the SIM's country is unknown.
        return tm.getSimCountryIso();
    }
}
