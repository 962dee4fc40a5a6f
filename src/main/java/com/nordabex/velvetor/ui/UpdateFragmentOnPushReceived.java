/*
 * Lets a fragment react to a received push's type, content id and status.
 */
package com.nordabex.velvetor.ui;

public interface UpdateFragmentOnPushReceived {
    public void handleFragmentOnPushNotificationReceived(String type, String contentId, String status);
}
