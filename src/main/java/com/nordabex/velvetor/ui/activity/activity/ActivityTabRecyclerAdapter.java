/*
 * Lists deals with one layout and one view holder for every row, diffed by id and then by equals.
 * The same layout serves as the shimmer placeholder while data loads. A tap on a row, or on its
 * description view only, is reported to the base class listener as an item click.
 */
package com.nordabex.velvetor.ui.activity.activity;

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

public class ActivityTabRecyclerAdapter extends BaseDiffRecyclerAdapter<XTDeal> {

    @Override
    protected DiffUtil.ItemCallback<XTDeal> getDiffCallback(){

        return new DiffUtil.ItemCallback<XTDeal>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTDeal oldItem, @NonNull XTDeal newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTDeal oldItem, @NonNull XTDeal newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deal_recycler_item, parent, false);

        return new DealItemViewHolder(view);

    }

    @Override
    public void onClickItemViewHolder(int position, View view) {

        if(listener != null) {
            listener.onClickItem(position, getItem(position), view);
        }

    }

    /**
     * Inner taps count only when the view is the description; any other inner view is ignored.
     */
    @Override
    public void onClickInnerViewHolder(int pos, View view) {
        if (view.getId() == R.id.deal_item_description && listener != null){
            listener.onClickItem(pos, getItem(pos), view);
        }
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.deal_recycler_item;
    }

    @Override
    public void onLongClickItemViewHolder(int i,View v) {

    }


    /**
     * A null item resets the holder. Otherwise, data is set before the click handlers are attached
     * to the holder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DealItemViewHolder){

            DealItemViewHolder myHolder = (DealItemViewHolder) holder;

            XTDeal item = getItem(position);

            if(item == null) {
                myHolder.reset();
            } else {
                myHolder.setData(item);
                setClickFromViewHolder(myHolder);
            }
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }
}
