/*
 * Shows a header row above the filter list and turns row clicks into filter callbacks. The header
 * sits at position 0, so each filter's list index is its adapter position minus one. A whole-row
 * click on the header asks for every filter to be deleted. An inner-view click on a filter row
 * reports that filter to the registered FilterCallback. The header appears only when the list has
 * at least one filter.
 */
package com.nordabex.velvetor.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTFilterView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.FilterHeaderViewHolder;
import com.nordabex.velvetor.ui.view.FilterItemViewHolder;

public class FilterListRecyclerAdapter extends BaseRecyclerAdapter<XTFilterView> implements BaseRecyclerAdapterCallback<XTFilterView> {

    /**
     * Receives filter clicks; while no listener is set through setFilterClickListener, clicks are
     * dropped.
     */
    public interface FilterCallback {

        /**
         * position is the index in the filter list, not the adapter position; filterListSize is
         * the adapter row count, which includes the header.
         */
        void onClickFilterTag(int position, XTFilterView filter, int filterListSize);

        void onClickFilterDeleteAll();

    }

    /**
     * View-type values returned by getItemViewType: only position 0 is a header, and every other
     * position is an item.
     */
    private static final int TYPE_VIEW_ITEM = 0;
    private static final int TYPE_VIEW_HEADER = 1;

    protected FilterCallback filterListener;

    public void setFilterClickListener(FilterCallback lstner) {
        this.filterListener = lstner;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        View view;

        switch (viewType) {

            // Any unknown view type also gets an item row.
            case TYPE_VIEW_ITEM:
            default:
                view = mInflater.inflate(R.layout.filter_recycler_item, parent, false);
                holder = new FilterItemViewHolder(view);
                break;

            case TYPE_VIEW_HEADER:
                view = mInflater.inflate(R.layout.filter_header_recycler_item, parent, false);
                holder = new FilterHeaderViewHolder(view);
                break;

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        XTFilterView filter;

        if (holder instanceof FilterItemViewHolder) {
            FilterItemViewHolder filterHolder = (FilterItemViewHolder) holder;
            filter = getItem(position);
            if (filter == null) {
                filterHolder.reset();
                return;
            } else {
                setClickFromViewHolder(filterHolder);
                filterHolder.setData(filter);
            }
        } else if (holder instanceof FilterHeaderViewHolder) {
            FilterHeaderViewHolder homeCatHeader = (FilterHeaderViewHolder) holder;
            setClickFromViewHolder(homeCatHeader);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so no lone header is shown; otherwise one extra row is
        // added for the header. Example: 3 filters give 4 rows, and positions 1 to 3 map to items
        // 0 to 2.
        if (items.size() == 0) {
            return 0;
        } else {
            return items.size() + 1;
        }
    }

    @Override
    public XTFilterView getItem(int position) {

        // Maps an adapter position to a list index; the header has no backing item and yields
        // null.
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_VIEW_HEADER:
                return null;
            case TYPE_VIEW_ITEM:
                return items.get(position-1);
        }

        return null;
    }

    @Override
    public void onClickItemViewHolder(int position, View v) {

        // Only the header reacts to a whole-row click; item rows react only to inner-view clicks.
        int itemType = getItemViewType(position);

        switch (itemType) {
            case TYPE_VIEW_ITEM:
                return;
            case TYPE_VIEW_HEADER: {
                if (filterListener != null) {
                    filterListener.onClickFilterDeleteAll();
                }
                return;
            }
        }
    }

    @Override
    public void onClickInnerViewHolder(int position, View v) {
        // Negative positions are ignored, such as RecyclerView's NO_POSITION of -1 for a row that
        // is no longer laid out.
        if (position < 0) {
            return;
        }
        int itemType = getItemViewType(position);

        switch (itemType) {
            case TYPE_VIEW_ITEM:
                if (filterListener != null) {
                    // With 3 filters, a click on adapter position 2 reports list index 1, that
                    // filter, and a size of 4.
                    filterListener.onClickFilterTag(position-1, getItem(position), getItemCount());
                }
                break;
            case TYPE_VIEW_HEADER:
            default:
                break;
        }

    }


    @Override
    public void onLongClickItemViewHolder(int layoutPosition, View v) {

    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_VIEW_HEADER;
        } else {
            return TYPE_VIEW_ITEM;
        }
    }

}
