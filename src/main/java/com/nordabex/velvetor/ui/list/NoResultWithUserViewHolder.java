/*
 * Holds the placeholder row that SearchListRecyclerAdapter creates for a typeless item at position
 * 1 and sizes from its parent's height.
 */
package com.nordabex.velvetor.ui.list;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class NoResultWithUserViewHolder extends RecyclerView.ViewHolder {
    public NoResultWithUserViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setHeight() {

    }
}
