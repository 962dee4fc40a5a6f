// Stand-in for Firebase In-App Messaging, which cannot be had here; written from the app's callers only.
package com.google.firebase.inappmessaging.model;

public class ModalMessage extends InAppMessage {
    private final Action action;

    public ModalMessage(Action action) { this.action = action; }
    public Action getAction() { return action; }
}
