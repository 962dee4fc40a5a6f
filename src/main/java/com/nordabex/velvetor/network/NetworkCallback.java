/*
 * Reports a typed result on success or a NetworkError on failure.
 */
package com.nordabex.velvetor.network;

public interface NetworkCallback<T> {
    void onSuccess(T result);
    void onFailure(NetworkError error);
}
