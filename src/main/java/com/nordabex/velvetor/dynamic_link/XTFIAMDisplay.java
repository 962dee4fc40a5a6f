/*
 * Acts as an in-app messaging display and activity lifecycle observer that only logs. Each
 * lifecycle callback writes one info line and does nothing else, and displayMessage ignores both
 * the message and its callbacks, so a message handed to this display is neither drawn nor reported
 * back.
 */
package com.nordabex.velvetor.dynamic_link;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.model.InAppMessage;

public class XTFIAMDisplay implements FirebaseInAppMessagingDisplay,
        Application.ActivityLifecycleCallbacks {


    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "In app messaging ActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "In app messaging ActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "In app messaging ActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "In app messaging ActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "In app messaging ActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i(TAG, "In app messaging ActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "In app messaging ActivityDestroyed");
    }

    @Override
    public void displayMessage(InAppMessage iam, FirebaseInAppMessagingDisplayCallbacks callbacks) {
    }
}
