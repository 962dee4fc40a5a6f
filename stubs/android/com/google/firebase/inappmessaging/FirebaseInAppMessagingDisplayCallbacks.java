// Stand-in for Firebase In-App Messaging, which cannot be had here; written from the app's callers only.
package com.google.firebase.inappmessaging;

/**
 * Handed along with each message so its display can report back. The app only passes it on and
 * no backend is here to receive reports, so it declares nothing.
 */
public interface FirebaseInAppMessagingDisplayCallbacks { }
