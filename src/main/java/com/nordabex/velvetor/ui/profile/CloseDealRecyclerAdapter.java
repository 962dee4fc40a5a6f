/*
 * Binds closed deals from the base adapter's differ into rows of the deal layout, with one
 * DealItemViewHolder per row.
 */
package com.nordabex.velvetor.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.DealItemViewHolder;

public class CloseDealRecyclerAdapter extends BaseDiffRecyclerAdapter<XTDeal> {

    public CloseDealRecyclerAdapter() {
        super();
    }

    @Override
    protected DiffUtil.ItemCallback<XTDeal> getDiffCallback() {
        // Two deals count as the same row when their ids are equal by ==, and they need no rebind
        // when equals reports them equal. So XTDeal.equals decides which rows are redrawn.
        return new DiffUtil.ItemCallback<XTDeal>() {

            @Override
            public boolean areItemsTheSame(XTDeal oldItem, XTDeal newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(XTDeal oldItem, XTDeal newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deal_recycler_item, parent, false);
        return new DealItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DealItemViewHolder) {
            DealItemViewHolder vh = (DealItemViewHolder) holder;
            XTDeal deal = differ.getItem(position);
            // A null entry clears the row through reset and gets no click handling. Any other deal
            // is bound first and then wired for clicks through the base adapter.
            if (deal == null) {
                vh.reset();
            } else {
                vh.setData(deal);
                setClickFromViewHolder(vh);
            }
        }
    }

    public void onLongClickItemViewHolder(int position, View v) {

    }

    @Override
    public int getShimmeringViewHolder() {
        // Returns the same row layout that onCreateViewHolder inflates for real deals.
        return R.layout.deal_recycler_item;
    }
}
