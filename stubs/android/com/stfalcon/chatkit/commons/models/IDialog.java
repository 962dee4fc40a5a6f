// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.commons.models;

import java.util.List;

/** A conversation row of a dialogs list. */
public interface IDialog<MESSAGE extends IMessage> {
    String getId();
    String getDialogName();
    String getDialogPhoto();
    List<? extends IUser> getUsers();

    /** Used by DialogsListAdapter.sortByLastMessageDate. */
    MESSAGE getLastMessage();
    void setLastMessage(MESSAGE message);

    /** Shown in the row's unread bubble when above 0. */
    int getUnreadCount();
}
