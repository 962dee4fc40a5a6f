/*
 * Runs the paged promotions strip. The diff callback tells the base adapter's differ how to match
 * promotions, rows are inflated from one layout, and each bind reads the item at its position from
 * the differ. Placeholder rows use that same layout for their loading look. For a placeholder the
 * holder is reset instead of filled.
 */
package com.nordabex.velvetor.ui.explore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.Promotion;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.PromotionItemViewHolder;

/**
 * Paged adapter of the horizontal promotions strip; identity and content both come from the
 * promotion id.
 */
public class PromotionsRecyclerAdapter extends BaseDiffRecyclerAdapter<Promotion> {

    @Override
    protected DiffUtil.ItemCallback<Promotion> getDiffCallback() {
        return new DiffUtil.ItemCallback<Promotion>() {
            @Override
            public boolean areItemsTheSame(@NonNull Promotion oldItem, @NonNull Promotion newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull Promotion oldItem, @NonNull Promotion newItem) {
                // Content equality ignores every field but the id, so a promotion that keeps its
                // id but changes any other field is treated as unchanged, and its row is not
                // rebound by a diff.
                return oldItem.getId() == newItem.getId();
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_recycler_item, parent, false);
        return new PromotionItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromotionItemViewHolder) {
            PromotionItemViewHolder vh = (PromotionItemViewHolder) holder;
            Promotion item = differ.getItem(position);
            // A null item is a paging placeholder: it is reset and gets no click listener.
            if (item == null) {
                vh.reset();
            } else {
                // The click listener is attached on each bind of a loaded item, before its data is
                // set.
                setClickFromViewHolder(vh);
                vh.setData(item);
            }
        }
    }

    @Override
    public void onLongClickItemViewHolder(int position, View view) {

    }

    @Override
    public int getShimmeringViewHolder() {
        // The loading placeholder uses the same layout as a real promotion row.
        return R.layout.promotion_recycler_item;
    }
}
