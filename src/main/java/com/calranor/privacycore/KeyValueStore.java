/*
 * Wraps one private SharedPreferences file, named at construction, in typed getters and setters
 * that log keys and values when debugLog is on. Load must run first: it opens the file and creates
 * the single editor that every setter, Reset and Save reuse. Before Load, prefs and editor are
 * null, so any other call throws NullPointerException. Setters apply each change at once in the
 * background, while Reset and Save commit synchronously.
 */
package com.calranor.privacycore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class KeyValueStore {
    // ============================================================================= //
    // Members
    // ============================================================================= //
    private final Activity    activity;
    private final String      fileName;
    private       SharedPreferences prefs;
    private       SharedPreferences.Editor editor;
    /**
     * Set per instance and on by default.
     */
    private       boolean     debugLog       = true;                   // Logger knobs

    // ============================================================================= //
    // Ctor
    // ============================================================================= //
    public KeyValueStore(Activity activity, String fileName) {
        this.fileName                      = fileName;

        // Logs whatever debugLog holds.
        Logger.logVerbose(true, "KeyValueStore()");

        this.activity = activity;
    }

    // ============================================================================= //
    // Key/Value read
    // ============================================================================= //
    public boolean GetBoolean(final String key, final boolean defaultValue) {
        Logger.logVerbose(debugLog, "GetBoolean: Name: '" + key + "'");
        // Returns defaultValue when the key is absent; a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        return prefs.getBoolean(key, defaultValue);
    }

    public float GetFloat(final String key, final float defaultValue) {
        Logger.logVerbose(debugLog, "GetFloat: Name: '" + key + "'");
        return prefs.getFloat(key, defaultValue);
    }

    public int GetInt(final String key, final int defaultValue) {
        Logger.logVerbose(debugLog, "GetInt: Name: '" + key + "'");
        return prefs.getInt(key, defaultValue);
    }

    public long GetLong(final String key, final long defaultValue) {
        Logger.logVerbose(debugLog, "GetLong: Name: '" + key + "'");
        return prefs.getLong(key, defaultValue);
    }

    public String GetString(final String key, final String defaultValue) {
        Logger.logVerbose(debugLog, "GetString: Name: '" + key + "'");
        return prefs.getString(key, defaultValue);
    }

    // ============================================================================= //
    // Key/Value read/write
    // ============================================================================= //
    public void Load() {
        Logger.logVerbose(debugLog, "Load");
        // Calling Load again replaces the editor; within one process getSharedPreferences returns
        // the same cached object for a given name.
        prefs  = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void Reset() {
        Logger.logVerbose(debugLog, "Reset");
        // clear removes every key in this file, including keys written through other objects that
        // use the same file name.
        editor.clear();
        editor.commit();
    }

    public void Save() {
        Logger.logVerbose(debugLog, "Save");
        // Each setter has already applied its own change, so this commit mainly blocks until the
        // file is written; its boolean result is discarded.
        editor.commit();
    }

    public void SetBoolean(final String key, final boolean value) {
        Logger.logVerbose(debugLog, "SetBoolean: Name: '" + key + "' , Value: '" + value + "'");
        // apply returns at once and empties the shared editor, so the next setter starts from a
        // clean edit.
        editor.putBoolean(key, value).apply();
    }

    public void SetDebugLog(boolean onOff) {
        // Affects only this instance's logging.
        debugLog = onOff;
    }

    public void SetFloat(final String key, final float value) {
        Logger.logVerbose(debugLog, "SetFloat: Name: '" + key + "' , Value: '" + value + "'");
        // A put replaces any earlier value for the key, even one stored under another type.
        editor.putFloat(key, value).apply();
    }

    public void SetInt(final String key, final int value) {
        Logger.logVerbose(debugLog, "SetInt: Name: '" + key + "' , Value: '" + value + "'");
        editor.putInt(key, value).apply();
    }

    public void SetLong(final String key, final long value) {
        Logger.logVerbose(debugLog, "SetLong: Name: '" + key + "' , Value: '" + value + "'");
        editor.putLong(key, value).apply();
    }

    public void SetString(final String key, final String value) {
        Logger.logVerbose(debugLog, "SetString: Name: '" + key + "' , Value: '" + value + "'");
        editor.putString(key, value).apply();
    }

    public void SetStringSet(final String key, final Set<String> value) {
        Logger.logVerbose(debugLog, "SetStringSet: Name: '" + key + "' , Value: '" + value + "'");
        editor.putStringSet(key, value).apply();
    }

    // ============================================================================= //
}
