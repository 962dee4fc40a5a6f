/*
 * Calls a listener once when an observed owner is in the RESUMED state, then detaches itself. The
 * constructor does not register, so the caller must add this observer, and should pass that same
 * lifecycle so removeObserver undoes the registration.
 */
package com.nordabex.velvetor.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class HandlerLoadingOnResume implements LifecycleEventObserver{
    private final Lifecycle lifecycle;
    private final OnResumedLifecycleListener listener;

    public HandlerLoadingOnResume(Lifecycle lifecycle, OnResumedLifecycleListener listener) {
        this.lifecycle = lifecycle;
        this.listener = listener;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        Lifecycle lifecycleOwnerLifecycle = lifecycleOwner.getLifecycle();
        // Checks the current state, not the event, so any event delivered while the owner is
        // resumed triggers the listener.
        if (lifecycleOwnerLifecycle.getCurrentState() == Lifecycle.State.RESUMED) {
            listener.onResumeLifecycle();
            lifecycle.removeObserver(this);
        }
    }

    public interface OnResumedLifecycleListener {
        void onResumeLifecycle();
    }
}
