/*
 * Binds a list of IAPItem into RecyclerView rows. Each row is inflated from the buy-credit layout
 * and wrapped in an IAPItemViewHolder. The base class supplies a differ, and onBindViewHolder
 * reads items from it. getDiffCallback tells the differ which rows are the same item (matching
 * ids) and when a row must be rebound (equals). A null item from the differ is a placeholder, so
 * its holder is reset instead of bound.
 */
package com.nordabex.velvetor.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.IAPItem;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.PopupCallback;
import com.nordabex.velvetor.ui.view.IAPItemViewHolder;

import java.util.Objects;

/**
 * Adapter for the list of IAPItem.
 */
public class IAPItemListRecyclerAdapter
        extends BaseDiffRecyclerAdapter<IAPItem>
        implements BaseRecyclerAdapterCallback<IAPItem> {

    private PopupCallback mPopupCallback;

    /**
     * Set the listener for popup clicks.
     *
     * @param listener the listener
     */
    public void setPopupClickListener(PopupCallback listener) {
        mPopupCallback = listener;
    }

    @Override
    protected DiffUtil.ItemCallback<IAPItem> getDiffCallback() {
        // Two items count as the same row when their ids match; Objects.equals also treats two
        // null ids as a match.
        return new DiffUtil.ItemCallback<IAPItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull IAPItem oldItem, @NonNull IAPItem newItem) {
                // Item properties may change, but ID is fixed
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(
                    @NonNull IAPItem oldProduct, @NonNull IAPItem newProduct) {
                // NOTE: if you use equals, your object must properly override Object#equals()
                // Incorrectly returning false here will result in too many animations.
                return oldProduct.equals(newProduct);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself; the
        // parent is passed only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.buy_credit_recycler_item, parent, false);
        return new IAPItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left as they are.
        if (holder instanceof IAPItemViewHolder) {
            IAPItemViewHolder viewHolder = (IAPItemViewHolder) holder;

            final IAPItem item = differ.getItem(position);
            if (item == null) {
                // Null defines a placeholder item
                viewHolder.reset();
            } else {
                // Clicks are wired only for real items and before the data is set, so a
                // placeholder row gets no click handling from this bind.
                setClickFromViewHolder(viewHolder);
                viewHolder.setData(item);
            }
        }
    }

    @Override
    public void onLongClickItemViewHolder(int position, View longClickedView) {

    }
}
