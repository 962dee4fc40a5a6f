/*
 * Reports a load ending with results, with none, or with an error.
 */
package com.nordabex.velvetor.ui.base;

public interface FinishedLoadingCallback {
    void onFinishedLoading();
    void onFinishedLoadingWithoutResult();
    void onFinishLoadingWithError();
}
