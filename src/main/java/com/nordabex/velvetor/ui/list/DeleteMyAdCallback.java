package com.nordabex.velvetor.ui.list;

/**
 * Used to pass the delete ad event.
 */
public interface DeleteMyAdCallback {
    /**
     * Carries no ad id, so implementers are not told which ad was deleted.
     */
    void onDeleteMyAd();

}
