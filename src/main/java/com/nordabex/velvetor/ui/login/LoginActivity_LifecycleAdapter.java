/*
 * Delivers lifecycle events to LoginActivity: only an ON_PAUSE event, outside the onAny pass,
 * calls onMoveToBackground. When a MethodCallsLogger is supplied, the call runs only if the logger
 * approves it, so one dispatch invokes it at most once.
 */
package com.nordabex.velvetor.ui.login;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class LoginActivity_LifecycleAdapter implements GeneratedAdapter {
    final LoginActivity mReceiver;

    LoginActivity_LifecycleAdapter(LoginActivity receiver) {
        this.mReceiver = receiver;
    }

    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                    this.mReceiver.onMoveToBackground();
                }
            }
        }
    }
}
