package com.calranor.orion.pushnotifications;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Android.OrionNotificationManager
 * Utility class to register and link mobile device to the Houston service.
 * "OrionNotificationManager.getInstance().initialize(activity, callback)" must be called, which allows the manager
 * to acquire required information to communicate with Houston, BEFORE using other methods of OrionNotificationManager
 **/
public class OrionNotificationManager {
    private static final String emptyToken = "";

    /**
     * The single instance is created eagerly when the class loads. Its state is held in static
     * fields, so every reference sees the same values.
     */
    private static final OrionNotificationManager shared = new OrionNotificationManager();
    private final static HoustonManagerV2 houston = new HoustonManagerV2();

    private static String deviceToken = null;
    private static PushNotificationsEvents pushNotificationsEvents;
    public static Activity launchingActivity = null;
    public static Context launchingContext = null;

    /**
     * Both foreground options stay off until the matching enable method is called.
     */
    private static boolean showNotificationsInForeground = false;
    private static boolean triggerForegroundNotificationsCallback = false;

    /**
     * One worker thread runs the user data and segment requests one at a time, in the order they
     * were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static boolean isInitialized = false;

    private OrionNotificationManager() {
        Logger.logInfo("OrionNotificationManager()");
    }

    /**
     * This is static and works before initialize(), so debug logs can cover initialization itself.
     */
    static public void enableDebug(boolean enable) {
        Logger.setEnableDebug(enable);
        houston.enableDebug(enable);
        Logger.logInfo("Debug logs for OrionNotificationManager are enabled");
    }

    static public OrionNotificationManager getInstance() {
        return shared;
    }

    /**
     * The token arrives asynchronously and is reported through OnRemoteRegistrationFinished. An
     * empty error string means success. pushNotificationsEvents must be assigned by initialize()
     * or registerForRemoteNotifications() before the callback runs.
     */
    private void requestDeviceToken() {
        Logger.logInfo("Requesting FCM to get APN token");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    // Get new FCM registration token
                    deviceToken = task.getResult();
                    Logger.logInfo("FCM callback returns APN token: " + deviceToken);
                    pushNotificationsEvents.OnRemoteRegistrationFinished(deviceToken, "");

                } else {
                    Logger.logError("Fetching FCM registration APN token failed");
                    Exception exception = task.getException();
                    if (exception != null) exception.printStackTrace();
                    // On failure the cached token is reset to emptyToken, so the next getToken()
                    // call requests a new token.
                    deviceToken = emptyToken;
                    pushNotificationsEvents.OnRemoteRegistrationFinished(deviceToken,"Fetching FCM registration APN token failed");
                }
            }
        });
    }

    /**
     * Checks whether the application has been opened via a notification, using the intent of the given activity.
     * @param activity : The activity that may have been opened because of a notification
     */
    public void checkAppWasOpenedViaNotification(Activity activity) {
        Logger.logInfo("checkAppWasOpenedViaNotification(Activity)");
        checkAppWasOpenedViaNotification(activity.getIntent());
    }

    /**
     * Checks whether the application has been opened via a notification. If so, the notification data is
     * extracted from the intent extras and passed on through the OnNotificationReceived event.
     * The intent is then marked as processed so it is not reported twice.
     * @param intent : The intent that may carry the notification data
     */
    public void checkAppWasOpenedViaNotification(Intent intent) {
        Logger.logInfo("checkAppWasOpenedViaNotification(Intent)");

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Logger.logInfo("checkAppWasOpenedViaNotification(Intent): Data: Key: " + key + " Value: " + bundle.get(key));
            }

            // The "mx_processed" marker written at the end of this method makes later calls with
            // the same intent return here, so one notification is reported once.
            if (bundle.getString("mx_processed", "").equals("true")) {
                Logger.logInfo("checkAppWasOpenedViaNotification(Intent): THIS INTENT WAS PROCESSED!");
                return;
            }

            // This returns before the intent is marked as processed, so initialize() can still
            // report the same intent once the callback is set.
            if (!isInitialized()) {
                Logger.logInfo("checkAppWasOpenedViaNotification(Intent): OrionNotificationManager not initialized yet!");
                return;
            }

            String remoteNotificationData = bundle.getString("custom", "");
            String localNotificationData = bundle.getString("mx_payload", "");

            // A notification whose origin is "helpshift" sends the literal "helpshift" as its
            // remote data in place of the "custom" extra.
            if (bundle.containsKey("origin") && bundle.get("origin").equals("helpshift")) {
                remoteNotificationData = "helpshift";
            }
            boolean receivedInForegroundLocal = bundle.getString("mx_received_in_foreground_local", "").equals("true");
            boolean receivedInForegroundRemote = bundle.getString("mx_received_in_foreground_push", "").equals("true");
            boolean fromNotificationCenter = bundle.getString("mx_received_from_notification_center", "").equals("true");
            // Opening from the notification center wins over both foreground flags, so those taps
            // never count as foreground.
            boolean isForeground = !fromNotificationCenter && (receivedInForegroundRemote || receivedInForegroundLocal);
            // Unlike the other flags, "mx_local" is read as a real boolean, not as the string
            // "true".
            boolean isLocal = bundle.getBoolean("mx_local", false);
            boolean isRemote = bundle.getString("mx_remote", "").equals("true");
            String houstonNotificationId = bundle.getString("mx_id", "");
            String houstonTemplateId = bundle.getString("mx_template", "");
            String houstonJobExecutionId = bundle.getString("mx_job_execution_id", "");
            // If both "mx_local" and "mx_remote" are set, the local payload is sent while isRemote
            // is still passed as true.
            String notificationData = isLocal ? localNotificationData : remoteNotificationData;
            boolean isNotificationIntent = isLocal || isRemote;


            Logger.logInfo(String.format("checkAppWasOpenedViaNotification(Intent): Is Local: %b (%s), IsRemote: %b (%s), IsForeground: %b, Houston notification id: %s, Houston template id: %s, Houston job id: %s",
                    isLocal, localNotificationData, isRemote, remoteNotificationData, isForeground, houstonNotificationId, houstonTemplateId, houstonJobExecutionId));

            // The isInitialized guard above means pushNotificationsEvents has been assigned by
            // initialize().
            if (isNotificationIntent) {
                pushNotificationsEvents.OnNotificationReceived(notificationData, isRemote, isForeground, houstonNotificationId, houstonTemplateId, houstonJobExecutionId);
            }

            // Intent.getExtras() returns a copy, so the marker only reaches the intent through the
            // putExtras call below. Intents that are not notifications are marked too.
            bundle.putString("mx_processed", "true");
            intent.putExtras(bundle);
        } else {
            Logger.logWarning("checkAppWasOpenedViaNotification(Intent): has no extras!");
        }
    }

    /**
     * Checks whether the app has permission to post notifications.
     */
    public boolean checkNotificationPermission() {
        Logger.logInfo("checkNotificationPermission");
        return LocalNotificationHelper.checkPermissions(launchingContext);
    }

    /**
     * Clears all scheduled notifications
     */
    public void clearAllScheduledNotifications() {
        Logger.logInfo("clearAllScheduledNotifications");
        // Before initialize() there is no context, so this does nothing.
        if (launchingContext != null) {
            LocalNotificationHelper.cancelAll(launchingContext);
        }
    }
    /**
     * Removes a scheduled notification.
     * @param notificationId Id for a created notification.
     */
    public void clearScheduledNotification(int notificationId) {
        Logger.logInfo("clearScheduledNotification, nid: " + notificationId);
        if (launchingContext != null) {
            LocalNotificationHelper.cancel(launchingContext, notificationId);
        }
    }

    public Intent createLaunchingIntent() {
        Intent launchIntent = null;
        // This returns null until initialize() has set both the context and the activity.
        if (launchingContext != null && launchingActivity != null) {
            launchIntent = new Intent(launchingContext, launchingActivity.getClass());
        }
        return launchIntent;
    }

    /**
     * Enables/Disables the callback for notifications received in foreground
     * @param enable Enables/Disables the trigger
     */
    public void enableForegroundNotificationsCallback (boolean enable) {
        Logger.logInfo("enableForegroundNotificationsCallback(boolean) : " + enable);
        triggerForegroundNotificationsCallback = enable;
    }

    /**
     * Enables/Disables showing notifications while the app is in foreground
     * @param enable Enables/Disables the trigger
     */
    public void enableNotificationsInForeground (boolean enable) {
        Logger.logInfo("enableNotificationsInForeground(boolean) : " + enable);
        showNotificationsInForeground = enable;
    }

    /**
     * Returns if notifications in foreground are displayed (default is disabled)
     * @return boolean
     */
    public boolean getShowNotificationsInForeground() {
        Logger.logInfo("getShowNotificationsInForeground()");
        return showNotificationsInForeground;
    }

    /**
     * Returns the cached push notification token generated by FCM, or requests it and returns an empty string
     * @return string
     */
    public String getToken() {
        // Null and empty are both treated as "no token". The first call returns emptyToken and
        // starts a request, and callers must ask again later.
        if (deviceToken == null || deviceToken.isEmpty()) {
            Logger.logWarning("getToken: No Cached APN Token. Requesting FCM. Try again later.");
            requestDeviceToken();
            return emptyToken;
        }

        Logger.logInfo("getToken: Token = " + deviceToken);
        return deviceToken;
    }

    public boolean getTriggerForegroundNotificationsCallback() {
        Logger.logInfo("getTriggerForegroundNotificationsCallback()");
        return triggerForegroundNotificationsCallback;
    }

    /**
     * Asynchronically gets a set of custom data saved in houston
     * @param isProd Whether the production environment is used
     * @param productId Id for the product
     * @param deviceUid Id for the device
     * @param language Preference language
     * @param accounts Accounts
     * @param userId Id for the user
     * @param pushNotificationsEvents Events for the result
     */
    public void getUserData(final boolean isProd, final int productId, final String deviceUid, final String language, final HashMap<String, String> accounts,
                                 final String userId, final PushNotificationsEvents pushNotificationsEvents){
        // This only queues the request. The result comes later through the given
        // pushNotificationsEvents, not the one set in initialize().
        executor.execute(new HoustonUserDataGet(isProd, productId, deviceUid, language, accounts, userId, pushNotificationsEvents));
    }

    /**
     * Asynchronically gets the segments of the device.
     * @param isProd Whether the production environment is used
     * @param productId Houston Product ID
     * @param deviceUid Unique device identifier
     * @param language Preference language
     * @param accounts Accounts
     * @param pushNotificationsEvents Events for the result
     */
    public void getUserSegments(final boolean isProd, final int productId, final String deviceUid, final String language, final HashMap<String, String> accounts,
                                    final PushNotificationsEvents pushNotificationsEvents){
        executor.execute(new HoustonUserSegmentsGet(isProd, productId, deviceUid, language, accounts, pushNotificationsEvents));
    }
    /**
     * OrionNotificationManager.initialize
     * Initializes the notification manager with the main activity context and sets up for Houston use
     * @param activity
     * @param pushNotificationsEventsCallback
     */
    public void initialize(Activity activity, PushNotificationsEvents pushNotificationsEventsCallback) {
        Logger.logInfo("initialize(Activity)");

        // These fields are set before isInitialized becomes true, because the methods that check
        // the flag rely on them.
        launchingActivity = activity;
        // The application context is kept in place of the activity. It is used for helpers and
        // intents that may outlive this activity.
        launchingContext = activity.getApplicationContext();
        pushNotificationsEvents = pushNotificationsEventsCallback;

        if (launchingContext == null) {
            Logger.logError("Orion Notification Manager Initialization error: Context is not set!");
        }

        houston.initialize(activity);

        isInitialized = true;

        Logger.logInfo("initialize(Activity) successful!");

        // This runs after isInitialized is set; otherwise the launching intent would be skipped by
        // the isInitialized check.
        checkAppWasOpenedViaNotification(activity);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Opens device notification settings.
     *
     * This can be used to redirect user to notification settings again, in case they want
     * to disable at first, then they want to reenable again after some time.
     */
    public void openDeviceNotificationSettings() {
        // This returns with only a warning if initialize() has not been called.
        if (launchingActivity == null) {
            Logger.logWarning("launchingActivity is NULL, open device notification settings failed");
            return;
        }

        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start as its own task.
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package is put under both the "app_package"/"app_uid" keys and the
        // "android.provider.extra.APP_PACKAGE" key, so settings screens that read either form find
        // this app.
        intent.putExtra("app_package", launchingActivity.getPackageName());
        intent.putExtra("app_uid", launchingActivity.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", launchingActivity.getPackageName());
        launchingActivity.startActivity( intent );
    }


    /**
     * Links a mobile device to Houston, allowing the server to send push notifications.
     * @param isProd
     * @param productId
     * @param deviceUid
     * @param token
     * @param language
     * @param pushNotificationsEvents
     * @throws Exception
     */
    public void registerForHoustonNotifications(final boolean isProd, final int productId, final String deviceUid, final String token,
                                                final String language, final PushNotificationsEvents pushNotificationsEvents) throws Exception {
        houston.registerDevice(isProd, productId, deviceUid, token, language, pushNotificationsEvents);
    }

    /**
     * Links a mobile device to Houston, allowing the server to send push notifications.
     * @param isProd
     * @param productId
     * @param deviceUid
     * @param token
     * @param language
     * @param accounts
     * @param pushNotificationsEvents
     * @throws Exception
     */
    public void registerForHoustonNotifications(final boolean isProd, final int productId, final String deviceUid, final String token,
                                                final String language, final HashMap<String, String> accounts, final PushNotificationsEvents pushNotificationsEvents) throws Exception {
        houston.registerDevice(isProd, productId, deviceUid, token, language, accounts, pushNotificationsEvents);
    }

    /**
     * Enables FCM auto initialization and requests the device token; the result is reported
     * through OnRemoteRegistrationFinished.
     */
    public void registerForRemoteNotifications(PushNotificationsEvents pushNotificationsEvents) {
        Logger.logInfo("registerForRemoteNotifications");
        // The result goes to the callback passed here, which may come before initialize().
        if (pushNotificationsEvents != null) OrionNotificationManager.pushNotificationsEvents = pushNotificationsEvents;
        // Auto initialization is enabled before the token request, so FCM can produce a token.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        requestDeviceToken();
    }

    public void requestNotificationPermission() {
        String androidVersion = Build.VERSION.CODENAME;
        int androidSdkVersion = Build.VERSION.SDK_INT;
        // only from API 33 on the notification permission has to be requested
        Logger.logInfo("requestNotificationPermission: " + androidVersion + " API " + androidSdkVersion);
        // Only API 33 and later need the runtime POST_NOTIFICATIONS request. Request code 0 is
        // what the activity sees in its permission result.
        if (androidSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            launchingActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        // The default channel is created on every API level, whatever the permission outcome.
        LocalNotificationHelper.createDefaultChannel(launchingContext);
    }

    /**
     * Resets user data saved in houston
     * @param isProd Whether the production environment is used
     * @param productId Id for the product
     * @param deviceUid Id for the device
     * @param language Preference language
     * @param accounts Accounts
     * @param jsonData Data as JSON string
     * @param pushNotificationsEvents Events for the result
     */
    public void resetUserData(final boolean isProd, final int productId, final String deviceUid, final String language, final HashMap<String, String> accounts,
                                 final String jsonData, final PushNotificationsEvents pushNotificationsEvents){
        executor.execute(new HoustonUserDataReset(isProd, productId, deviceUid, language, accounts, jsonData, pushNotificationsEvents));
    }


    /**
     * Schedules a local notification that many seconds from now.
     * @param title Title of the notification.
     * @param content Text of the notification.
     * @param seconds Time in seconds.
     * @param payload
     */
    public int scheduleLocalNotificationWithSeconds(String title,
                                                 String content,
                                                 long seconds,
                                                 String payload) {
        Logger.logInfo("scheduleLocalNotificationWithSeconds: " + seconds);
        // The due time since the epoch: now plus the seconds in milliseconds, e.g. 90 seconds
        // gives now + 90000 ms, passed on as timeMs.
        long timeFromNow = System.currentTimeMillis() + 1000 * seconds;
        return scheduleLocalNotificationWithUnixTime(title, content, timeFromNow, payload);
    }

    /**
     * Schedules a notification at a specific time
     * @param title Title of the notification.
     * @param content Text of the notification.
     * @param timeMs Time in milliseconds.
     * @param payload
     */
    public int scheduleLocalNotificationWithUnixTime(String title,
                                                  String content,
                                                  long timeMs,
                                                  String payload) {
        Logger.logInfo("scheduleLocalNotificationWithUnixTime: " + timeMs);
        // This needs initialize() to have run, since both launchingContext and launchingActivity
        // are used without null checks.
        Intent launchIntent = new Intent(launchingContext, launchingActivity.getClass());
        return LocalNotificationHelper.scheduleNotificationWithUnixTime(launchingContext, launchIntent, title, content, timeMs, payload);
    }

    /**
     * Sets the timeout used by the Houston manager.
     * @param ms Timeout value.
     */
    public void setTimeout(int ms) {
        Logger.logInfo("setTimeout(int)");
        // The timeout is set through a static method on HoustonManagerV2, not on the shared
        // houston instance.
        HoustonManagerV2.setTimeout(ms);
    }

    /**
     * Setting null or an empty string makes the next getToken() call request a token from FCM
     * again.
     */
    public void setToken(String token) {
        Logger.logInfo("setToken: new token = " + token);
        deviceToken = token;
    }

    /**
     * Asynchronically sets a set of custom data and saves to houston
     * @param isProd Whether the production environment is used
     * @param productId Id for the product
     * @param deviceUid Id for the device
     * @param language Preference language
     * @param accounts Accounts
     * @param jsonData Data to set and save (JSON object with key-value pair, parsed to string)
     * @param pushNotificationsEvents Events for the result
     */
    public void setUserData(final boolean isProd, final int productId, final String deviceUid, final String language, final HashMap<String, String> accounts,
                                 final String jsonData, final PushNotificationsEvents pushNotificationsEvents){
        executor.execute(new HoustonUserDataSet(isProd, productId, deviceUid, language, accounts, jsonData, pushNotificationsEvents));
    }

}
