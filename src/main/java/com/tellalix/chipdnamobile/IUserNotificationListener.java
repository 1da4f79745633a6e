package com.tellalix.chipdnamobile;

/**
 * Callback whose one method, onUserNotification, receives a Parameters object.
 */
public interface IUserNotificationListener {
    void onUserNotification(Parameters parameters);
}
