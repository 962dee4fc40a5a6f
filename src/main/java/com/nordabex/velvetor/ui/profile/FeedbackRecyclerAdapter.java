/*
 * Binds feedback entries, held as XTAction items in the base adapter's differ, into rows of the
 * feedback layout, with one FeedbackItemViewHolder per row.
 */
package com.nordabex.velvetor.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.FeedbackItemViewHolder;

public class FeedbackRecyclerAdapter extends BaseDiffRecyclerAdapter<XTAction> {

    public FeedbackRecyclerAdapter() {
        super();
    }

    @Override
    protected DiffUtil.ItemCallback<XTAction> getDiffCallback() {
        // Rows match when their ids are equal by ==, and they are rebound only when
        // XTAction.equals reports a change.
        return new DiffUtil.ItemCallback<XTAction>() {

            @Override
            public boolean areItemsTheSame(XTAction oldItem, XTAction newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(XTAction oldItem, XTAction newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_recycler_item, parent, false);
        return new FeedbackItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeedbackItemViewHolder) {
            FeedbackItemViewHolder vh = (FeedbackItemViewHolder) holder;
            XTAction deal = differ.getItem(position);
            // A null entry resets the row and gets no click handling. An entry that is present is
            // bound first and then wired for clicks.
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
        // Returns the same layout that onCreateViewHolder inflates for real feedback rows.
        return R.layout.feedback_recycler_item;
    }
}
