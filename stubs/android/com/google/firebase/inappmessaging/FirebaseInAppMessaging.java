// Stand-in for Firebase In-App Messaging, which cannot be had here; written from the app's callers only.
package com.google.firebase.inappmessaging;

/** Process-wide switchboard: whether messages may be shown, and who shows them. */
public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();
    private volatile boolean suppressed;
    private volatile FirebaseInAppMessagingDisplay displayComponent;

    public static FirebaseInAppMessaging getInstance() { return INSTANCE; }

    public void setMessagesSuppressed(boolean suppressed) { this.suppressed = suppressed; }
    public boolean areMessagesSuppressed() { return suppressed; }

    public void setMessageDisplayComponent(FirebaseInAppMessagingDisplay display) { displayComponent = display; }
    public FirebaseInAppMessagingDisplay getDisplayComponent() { return displayComponent; }
}
