package com.nordabex.velvetor.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class LifecycleResumeStateObserver implements LifecycleEventObserver {
    private final OnResumeStateListener onResumeStateListener;
    private Lifecycle lifecycle;

    /**
     * Runs the listener at once if the lifecycle is already RESUMED or still INITIALIZED.
     * Otherwise it waits for RESUMED and then detaches. In the immediate case lifecycle stays
     * null, so run() skips removal.
     */
    public LifecycleResumeStateObserver(Lifecycle lifecycle, OnResumeStateListener onResumeStateListener) {
        this.onResumeStateListener = onResumeStateListener;
        if(lifecycle.getCurrentState() == Lifecycle.State.RESUMED || lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)
            run();
        else {
            this.lifecycle = lifecycle;
            lifecycle.addObserver(this);
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        Lifecycle lifecycleOwnerLifecycle = lifecycleOwner.getLifecycle();
        // Other events keep the observer registered until RESUMED is reached.
        if (lifecycleOwnerLifecycle.getCurrentState() == Lifecycle.State.RESUMED)
            run();
    }

    private void run() {
        onResumeStateListener.OnResumeState();
        if(lifecycle != null) lifecycle.removeObserver(this);
    }

    public interface OnResumeStateListener {
        void OnResumeState();
    }

}
