/*
 * A single callback with no arguments, invoked through onUnfavoriteAd.
 */
package com.nordabex.velvetor.ui.list;

public interface UnfavoriteCallback {
    void onUnfavoriteAd();
}
