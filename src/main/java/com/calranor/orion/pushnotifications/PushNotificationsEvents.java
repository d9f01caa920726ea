package com.calranor.orion.pushnotifications;

/**
 * The callbacks that the game implements and hands to OrionNotificationManager. An empty error
 * means success.
 */
public interface PushNotificationsEvents {
    void OnRemoteRegistrationFinished(String token, String error);

    void OnNotificationReceived(String notificationData, boolean isRemote, boolean isForeground,
                                String houstonNotificationId, String houstonTemplateId, String houstonJobExecutionId);

    void OnHoustonRegistrationFinished(String error);

    void OnUserDataReceived(String jsonData, String error);

    void OnUserSegmentsReceived(String segments, String error);
}
