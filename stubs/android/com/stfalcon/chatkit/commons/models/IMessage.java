// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/** A chat message. */
public interface IMessage {
    String getId();
    String getText();
    IUser getUser();
    Date getCreatedAt();
}
