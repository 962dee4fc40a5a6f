/*
 * Callback through which a view model passes a NetworkError from a failed call to its listener.
 */
package com.nordabex.velvetor.model.viewmodel;

import com.nordabex.velvetor.network.NetworkError;

public interface ViewModelErrorCallback {
    void onViewModelCallError(NetworkError e);
}
