// Stand-in for Firebase In-App Messaging, which cannot be had here; written from the app's callers only.
package com.google.firebase.inappmessaging.model;

public class CardMessage extends InAppMessage {
    private final Action primaryAction;

    public CardMessage(Action primaryAction) { this.primaryAction = primaryAction; }
    public Action getPrimaryAction() { return primaryAction; }
}
