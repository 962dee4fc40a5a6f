package com.nordabex.velvetor.chat.adapters;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.nordabex.velvetor.chat.model.XTRosterItem;

/**
 * Adapter of the archived chats list. Rows use the same dialog layout as the main chat list, but
 * there is no header row, so every position holds a chat.
 */
public class ArchivedChatsAdapter extends DialogsListAdapter<XTRosterItem> {

    public ArchivedChatsAdapter(final ImageLoader imageLoader, final int itemLayoutId) {
        super(itemLayoutId, imageLoader);
    }
}
