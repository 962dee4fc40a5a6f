/*
 * Forwards lifecycle events from an observed owner to a GdoActivity, calling its
 * onMoveToBackground when the owner pauses and ignoring every other event.
 */
package com.nordabex.velvetor.big_player.ui;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Dispatches lifecycle events to {@link GdoActivity}.
 */
public class GdoActivity_LifecycleAdapter implements GeneratedAdapter {

    /**
     * The activity that receives the forwarded calls, fixed when the adapter is built.
     */
    final GdoActivity mReceiver;

    GdoActivity_LifecycleAdapter(com.nordabex.velvetor.big_player.ui.GdoActivity receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Catch-all passes are skipped, so the call happens once per pause, on the specific
        // ON_PAUSE pass.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            // With a logger present, the call runs only if the logger approves it; without one it
            // runs directly.
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
            return;
        }
    }
}
