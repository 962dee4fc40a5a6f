/*
 * Base for list adapters that keep their items in a plain list and send row clicks to a single
 * listener. A view holder catches taps on its row, or on inner views registered through
 * addInnerClickListener, and reports the adapter position to the adapter that
 * setClickFromViewHolder made its callback. The adapter then looks up the item at that position
 * and passes the position, item and view to the listener set by setItemClickListener. With no
 * listener, or with an empty list, clicks are dropped.
 */
package com.nordabex.velvetor.ui.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter
        implements BaseViewHolderCallback, BaseRecyclerAdapterCallback<T> {

    /**
     * When a list is passed in, the adapter keeps that same list, so changes made through the
     * adapter and by the caller show up in both.
     */
    protected final List<T> items;
    protected BaseRecyclerAdapterCallback<T> listener;

    public BaseRecyclerAdapter() {
        this(null);
    }

    public BaseRecyclerAdapter(final List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void clear() {
        items.clear();
        // Clear and add calls redraw all rows, because no changed range is reported.
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List<T> range) {
        items.addAll(range);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected void setClickFromViewHolder(BaseRecyclerAdapter.BaseViewHolder holder) {
        holder.setViewHolderClickListener(this);
    }

    public abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        protected BaseViewHolderCallback mClickViewHolderListener;

        public BaseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        protected void setViewHolderClickListener(BaseViewHolderCallback clickViewHolderListener) {
            this.mClickViewHolderListener = clickViewHolderListener;
        }

        public abstract void setData(T data);

        public abstract void reset();

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder is no longer tied to a row, for example while it is
            // being removed, so the tap is ignored.
            if (mClickViewHolderListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mClickViewHolderListener.onClickItemViewHolder(getAdapterPosition(), v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mClickViewHolderListener != null) {
                mClickViewHolderListener.onLongClickItemViewHolder(getAdapterPosition(), v);
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        protected void addInnerClickListener(View targetListener) {
            targetListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hook runs first, and it runs even when the position is NO_POSITION.
                    preOnClickInnerViewHolder(getAdapterPosition(), v);
                    if (mClickViewHolderListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mClickViewHolderListener.onClickInnerViewHolder(getAdapterPosition(), v);
                    }
                }
            });
        }

        // Hook called before an inner view click is dispatched; does nothing by default
        protected void preOnClickInnerViewHolder(int position, View v) {
        }
    }

    @Override
    public void onClickItem(int position, T item, View view) {
        if (listener != null) {
            // The item is looked up again by position, and the item argument is not used.
            listener.onClickItem(position, getItem(position), view);
        }
    }

    @Override
    public void onClickInnerViewItem(int position, T item, View view) {
        if (listener != null) {
            listener.onClickInnerViewItem(position, item, view);
        }
    }

    public void setItemClickListener(BaseRecyclerAdapterCallback<T> lstner) {
        this.listener = lstner;
    }

    @Override
    public void onClickItemViewHolder(int position, View view) {
        // The count check keeps getItem from being asked for a row when the list is empty.
        if(listener!=null && getItemCount() > 0){
            listener.onClickItem(position, getItem(position), view);
        }
    }

    @Override
    public void onClickInnerViewHolder(int position, View view) {
        if(listener!=null && getItemCount() > 0){
            listener.onClickInnerViewItem(position, getItem(position), view);
        }
    }

}
