/*
 * Backs a RecyclerView with a paged list: a new PagedList goes to the differ, which compares it
 * with the current one using the subclass's item callback and then updates rows. Item counts, item
 * lookups and click lookups read from the differ instead of the inherited items list. Subclasses
 * supply the diff rules and create and bind the rows.
 */
package com.nordabex.velvetor.ui.base;

import android.view.View;

import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.util.List;

public abstract class BaseDiffRecyclerAdapter<T> extends BaseRecyclerAdapter<T>
        implements GetShimmeringViewHolder {

    /**
     * This is built while the object is being constructed, so getDiffCallback runs before subclass
     * fields are set and must not depend on them.
     */
    protected final AsyncPagedListDiffer<T> differ =
            new AsyncPagedListDiffer<>(this, getDiffCallback());

    private VelvetorNoResultLayout noResultLayout;

    @Override
    public void addItems(List<T> range) {
        // The argument must really be a PagedList, and it replaces the whole current list instead
        // of being appended.
        differ.submitList((PagedList<T>)range);
    }

    @Override
    public int getItemCount() {
        return differ.getItemCount();
    }

    @Override
    public T getItem(int position) {
        return differ.getItem(position);
    }

    @Override
    public void onClickItemViewHolder(int adapterPosition, View view) {
        if (listener != null) {
            listener.onClickItem(adapterPosition, differ.getItem(adapterPosition), view);
        }    }

    @Override
    public void onClickItem(int position, T item, View view) {
        if(listener!=null && getItemCount() > 0){
            listener.onClickItem(position, differ.getItem(position), view);
        }
    }

    @Override
    public void onClickInnerViewItem(int position, T item, View view) {
        if(listener!=null && getItemCount() > 0){
            listener.onClickInnerViewItem(position, item, view);
        }
    }

    abstract protected DiffUtil.ItemCallback<T> getDiffCallback();

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.ad_recycler_item;
    }
}
