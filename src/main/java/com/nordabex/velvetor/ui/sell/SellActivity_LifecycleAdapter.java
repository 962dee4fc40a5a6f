/*
 * Dispatches lifecycle events to SellActivity: ON_PAUSE calls onMoveToBackground, and every other
 * event is ignored. Calls flagged onAny return at once. When a logger is supplied, the method runs
 * only if the logger approves the call, which keeps it from running twice for one event.
 */
package com.nordabex.velvetor.ui.sell;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/* Generated code. Do not modify! */
public class SellActivity_LifecycleAdapter implements GeneratedAdapter {
    final SellActivity mReceiver;

    SellActivity_LifecycleAdapter(SellActivity receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
        }
    }
}
