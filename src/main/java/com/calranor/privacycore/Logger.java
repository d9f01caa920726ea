/*
 * Sends messages to Android's log under the single tag "Java" and prefixes each with its level.
 * Messages are printed only when the caller's debug flag is true, except errors.
 */
package com.calranor.privacycore;

import android.util.Log;

public class Logger {
    // =====================================================================================================================
    // Members
    // =====================================================================================================================
    public static final String TAG = "Java";

    // =====================================================================================================================
    // Methods
    // =====================================================================================================================
    public static void logError(final boolean debug, final String error) {
        // Errors are logged whatever debug says.
        Log.e(TAG, "[ERROR] " + error);
    }

    public static void logInfo(final boolean debug, final String info) {
        if (debug) {
            Log.i(TAG, "[INFO] " + info);
        }
    }

    public static void logVerbose(final boolean debug, final String verbose) {
        if (debug) {
            // Verbose messages go out at info level and are told apart only by the [VERB] prefix.
            Log.i(TAG, "[VERB] " + verbose);
        }
    }

    /**
     * Logs at warn level and, like info and verbose, is gated by debug.
     */
    public static void logWarninig(final boolean debug, final String warning) {
        if (debug) {
            Log.w(TAG, "[WARN] " + warning);
        }
    }

    // =====================================================================================================================
}
