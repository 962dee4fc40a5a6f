/*
 * Routes process lifecycle events to XTChatConnectionManager: ON_STOP calls onMoveToBackground and
 * ON_START calls onMoveFromBackground, while the onAny pass and every other event do nothing.
 */
package com.nordabex.velvetor.chat.handlers;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Generated Lifecycle adapter that dispatches lifecycle events to XTChatConnectionManager.
 */
public class XTChatConnectionManager_LifecycleAdapter implements GeneratedAdapter {

    final XTChatConnectionManager mReceiver;

    XTChatConnectionManager_LifecycleAdapter(XTChatConnectionManager receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // With a logger present, the call runs only when the logger approves it, so one event
            // does not run the same method twice; without a logger it always runs.
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveFromBackground", 1)) {
                mReceiver.onMoveFromBackground();
            }
            return;
        }
    }
}
