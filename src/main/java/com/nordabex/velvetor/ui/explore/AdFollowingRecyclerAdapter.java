/*
 * Shows a paged list of XTAd rows. The base differ matches rows by id and refreshes a row when
 * equals reports a change. Each row is bound to an AdFollowingItemViewHolder built from the
 * following_ad_item layout, which also serves as the loading placeholder. Taps go through the base
 * click routing, and long presses are ignored.
 */
package com.nordabex.velvetor.ui.explore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.AdFollowingItemViewHolder;

import java.util.Objects;

public class AdFollowingRecyclerAdapter extends BaseDiffRecyclerAdapter<XTAd> {
    public AdFollowingRecyclerAdapter() {
        super();
    }

    @Override
    protected DiffUtil.ItemCallback<XTAd> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTAd>() {
            @Override
            public boolean areItemsTheSame(XTAd oldItem, XTAd newItem) {
                // Objects.equals lets two null ids count as the same item without a separate null
                // check.
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(XTAd oldItem, XTAd newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.following_ad_item, parent, false);
        return new AdFollowingItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdFollowingItemViewHolder) {
            AdFollowingItemViewHolder adHolder = ((AdFollowingItemViewHolder) holder);
            final XTAd item = differ.getItem(position);
            // A null item is a placeholder for a row whose page has not loaded yet, so the holder
            // is reset instead of bound. Reading the item through the differ also asks it to load
            // around this position.
            if (item == null) {
                adHolder.reset();
                return;
            }
            setClickFromViewHolder(adHolder);
            adHolder.setData(item);
        }
    }

    @Override
    public void onLongClickItemViewHolder(int adapterPosition, View v) { }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.following_ad_item;
    }
}
