/*
 * Listener called with a push notification's title, message and jid.
 */
package com.nordabex.velvetor.ui;

public interface PushNotificationListener {

    void onPushReceived(String title, String message, String jid);
}
