/*
 * Lifecycle adapter that calls MainActivity.onMoveToBackground when its owner reaches ON_STOP.
 * Catch-all dispatches return at once. When a MethodCallsLogger is passed, its approveCall decides
 * whether the call runs, so the same method is not invoked twice for one event.
 */
package com.nordabex.velvetor.ui;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MainActivity_LifecycleAdapter implements GeneratedAdapter {
  final MainActivity mReceiver;

  MainActivity_LifecycleAdapter(MainActivity receiver) {
    mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
        mReceiver.onMoveToBackground();
      }
    }
  }
}
