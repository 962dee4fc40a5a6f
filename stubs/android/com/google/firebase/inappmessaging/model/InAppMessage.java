// Stand-in for Firebase In-App Messaging, which cannot be had here; written from the app's callers only.
package com.google.firebase.inappmessaging.model;

/** Base of the message kinds; the app tells them apart with instanceof. */
public abstract class InAppMessage {
    /** What tapping a message does: open its action URL. */
    public static class Action {
        private final String actionUrl;

        public Action(String actionUrl) { this.actionUrl = actionUrl; }
        public String getActionUrl() { return actionUrl; }
    }
}
