/*
 * Routes lifecycle events to an XTExoPlayer. Only ON_DESTROY has an effect, calling
 * onFragmentDestroy, and the catch-all onAny pass returns at once.
 */
package com.nordabex.velvetor.xtvideo;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class XTExoPlayer_LifecycleAdapter implements GeneratedAdapter {

    final XTExoPlayer mReceiver;

    XTExoPlayer_LifecycleAdapter(XTExoPlayer receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // A supplied logger may refuse a repeat call within one dispatch.
            if (!hasLogger || logger.approveCall("onFragmentDestroy", 1)) {
                mReceiver.onFragmentDestroy();
            }
            return;
        }
    }
}
