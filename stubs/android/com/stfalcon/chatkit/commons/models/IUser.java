// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.commons.models;

/** A chat participant. */
public interface IUser {
    String getId();
    String getName();
    String getAvatar();
}
