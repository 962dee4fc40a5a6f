/*
 * Shows search results as map-style ad rows. Each XTSearchList comes from the shared differ in
 * BaseDiffRecyclerAdapter, and only the first ad of its ads list is rendered into an
 * AdMapItemViewHolder. Click wiring comes from the base class through setClickFromViewHolder,
 * while long clicks do nothing.
 */
package com.nordabex.velvetor.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.AdMapItemViewHolder;

public class AdMapListRecyclerAdapter extends BaseDiffRecyclerAdapter<XTSearchList> implements BaseRecyclerAdapterCallback<XTSearchList> {

    @Override
    protected DiffUtil.ItemCallback<XTSearchList> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTSearchList>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTSearchList oldItem, @NonNull XTSearchList newItem) {
                // No pair of items is ever reported as the same, so DiffUtil treats every update
                // as removing all old rows and inserting the new ones, and areContentsTheSame
                // below is not reached.
                return false;
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTSearchList oldItem, @NonNull XTSearchList newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_map_recycler_item, parent, false);
        return new AdMapItemViewHolder(view, parent.getContext());
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.ad_map_recycler_item_shimmer;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdMapItemViewHolder) {
            AdMapItemViewHolder viewHolder = (AdMapItemViewHolder) holder;
            final XTSearchList item = differ.getItem(position);

            // A null item means the differ has nothing at this position, so the recycled holder is
            // cleared instead of keeping the previous row's data.
            if (item == null) {
                viewHolder.reset();
                return;
            }

            // The ads list must hold at least one ad, since only index 0 is read below.
            setClickFromViewHolder(viewHolder);

            // Setup the view from the Ad object.
            viewHolder.setData((item.ads.get(0)));
        }
    }

    public void onLongClickItemViewHolder(int position, View v) {}
}
