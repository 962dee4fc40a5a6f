// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A vertical RecyclerView of dialogs. */
public class DialogsList extends RecyclerView {

    public DialogsList(Context context) { super(context); }
    public DialogsList(Context context, AttributeSet attrs) { super(context, attrs); }
    public DialogsList(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /** Gives the list a vertical LinearLayoutManager unless one is set already. */
    public void setAdapter(DialogsListAdapter adapter) {
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        }
        super.setAdapter(adapter);
    }
}
