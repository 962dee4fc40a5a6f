package com.nordabex.velvetor.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTBadge;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.view.BadgeItemViewHolder;

/**
 * Horizontal strip of the profile's badges. The list is filled whole with clear and addItems
 * each time the badges are loaded; rows are not clickable.
 */
public class BadgeListRecyclerAdapter extends BaseRecyclerAdapter<XTBadge> {

    public BadgeListRecyclerAdapter() {
        super();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.badge_recycler_item, parent, false);
        return new BadgeItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BadgeItemViewHolder) {
            ((BadgeItemViewHolder) holder).setData(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // Only the loaded badges, without the placeholder rows of the base adapter.
        return items.size();
    }

    @Override
    public void onLongClickItemViewHolder(int adapterPosition, View view) {

    }
}
