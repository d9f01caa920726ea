package com.calranor.orion.pushnotifications;

/**
 * The push-notification manager's log: hands each message on to the privacy core's Logger with
 * the debug flag that setEnableDebug keeps.
 */
public class Logger {
    private static boolean enableDebug = false;

    public static void setEnableDebug(boolean enable) {
        enableDebug = enable;
    }

    public static void logInfo(String info) {
        com.calranor.privacycore.Logger.logInfo(enableDebug, info);
    }

    public static void logWarning(String warning) {
        com.calranor.privacycore.Logger.logWarninig(enableDebug, warning);
    }

    public static void logError(String error) {
        com.calranor.privacycore.Logger.logError(enableDebug, error);
    }
}
