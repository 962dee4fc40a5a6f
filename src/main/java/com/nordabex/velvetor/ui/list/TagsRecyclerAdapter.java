/*
 * Shows each XTTag's value as one line of a stock list row and reports taps to the
 * ItemClickListener with the adapter position. The listener reads the tapped tag back through the
 * static getItem, which reads mData. Each constructor points mData at its own list, and each tap
 * points it back at the tapped adapter's list before the listener runs.
 */
package com.nordabex.velvetor.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.model.XTTag;

import java.util.ArrayList;
import java.util.List;

/**
 * List of suggested tags. The shown tags are kept statically, so a click listener can read the
 * tapped one back with getItem(position).
 */
public class TagsRecyclerAdapter extends RecyclerView.Adapter<TagsRecyclerAdapter.ViewHolder> {

    /**
     * Shared by every instance, so it holds the list of whichever adapter was built or tapped
     * last.
     */
    private static List<XTTag> mData = new ArrayList<>();
    private final List<XTTag> mItems;
    private ItemClickListener mClickListener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public TagsRecyclerAdapter(List<XTTag> data) {
        // A null list becomes an empty one; otherwise the caller's list is kept, not copied, so
        // later changes to it show once the adapter is notified.
        mItems = data == null ? new ArrayList<XTTag>() : data;
        mData = mItems;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public static XTTag getItem(int position) {
        return mData.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text.setText(mItems.get(position).value);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // Reassigned before the listener runs so that getItem(position) reads this
                // adapter's list even when another adapter was constructed after it.
                mData = mItems;
                // While the row has no adapter position, getAdapterPosition returns
                // RecyclerView.NO_POSITION (-1), and that value is passed on as is.
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
