/*
 * Callback with one method to close and one to request a refresh.
 */
package com.nordabex.velvetor.ui;

public interface NavigationCallback {
    void close();

    void haveToRefresh();
}
