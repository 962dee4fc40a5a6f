// Stand-in for Firebase In-App Messaging, which cannot be had here; written from the app's callers only.
package com.google.firebase.inappmessaging.display;

import android.app.Activity;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.model.InAppMessage;

/**
 * Holder of the active message. The app writes the public fields and calls showActiveFiam, which
 * hands the message to the registered display component unless messages are suppressed.
 */
public class FirebaseInAppMessagingDisplay {
    private static final FirebaseInAppMessagingDisplay INSTANCE = new FirebaseInAppMessagingDisplay();

    public InAppMessage inAppMessage;
    public FirebaseInAppMessagingDisplayCallbacks callbacks;

    public static FirebaseInAppMessagingDisplay getInstance() { return INSTANCE; }

    public void showActiveFiam(Activity activity) {
        FirebaseInAppMessaging fiam = FirebaseInAppMessaging.getInstance();
        com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay display = fiam.getDisplayComponent();
        if (inAppMessage == null || display == null || fiam.areMessagesSuppressed()) return;
        InAppMessage message = inAppMessage;
        FirebaseInAppMessagingDisplayCallbacks cb = callbacks;
        activity.runOnUiThread(() -> display.displayMessage(message, cb));
    }
}
