/*
 * Shows geo areas in a RecyclerView with a single row type, and a diff callback decides which rows
 * changed. Rows are read from the base class's differ, and taps are routed through
 * setClickFromViewHolder.
 */
package com.nordabex.velvetor.ui.ad;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.GeoAreaItemViewHolder;

public class GeoAreaRecyclerAdapter extends BaseDiffRecyclerAdapter<XTGeoarea> {

    private static final int TYPE_VIEW_GEOAREA = 0;

    @Override
    protected DiffUtil.ItemCallback<XTGeoarea> getDiffCallback() {
        // Two areas count as the same row when their ids match; equals then decides whether that
        // row must be rebound.
        return new DiffUtil.ItemCallback<XTGeoarea>() {
            @Override
            public boolean areItemsTheSame(XTGeoarea oldItem, XTGeoarea newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(XTGeoarea oldItem, XTGeoarea newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.geoarea_recycler_item,
                parent,
                false);
        return new GeoAreaItemViewHolder(view);
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.geoarea_shimmer_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only GeoAreaItemViewHolder rows are bound; other holders are left as they are.
        if (holder instanceof GeoAreaItemViewHolder) {
            GeoAreaItemViewHolder viewHolder = (GeoAreaItemViewHolder) holder;
            XTGeoarea geoAreaItem = differ.getItem(position);
            // A null item resets the holder, so a recycled row does not keep the previous area's
            // data, and the row gets no click handling.
            if (geoAreaItem == null) {
                viewHolder.reset();
            } else {
                viewHolder.setData(geoAreaItem);
                setClickFromViewHolder(viewHolder);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_VIEW_GEOAREA;
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {
    }
}
