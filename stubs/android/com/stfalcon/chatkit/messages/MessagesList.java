// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView of messages, newest (adapter position 0) at the bottom. */
public class MessagesList extends RecyclerView {

    public MessagesList(Context context) { super(context); }
    public MessagesList(Context context, AttributeSet attrs) { super(context, attrs); }
    public MessagesList(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /** Gives the list a reversed vertical LinearLayoutManager unless one is set already. */
    public void setAdapter(MessagesListAdapter adapter) {
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true));
        }
        super.setAdapter(adapter);
    }
}
