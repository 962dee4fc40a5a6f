// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.commons;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView holder that binds one item of type DATA. */
public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) { super(itemView); }
    public abstract void onBind(DATA data);
}
