/*
 * Shows a selectable list of categories whose rows come from the base class's differ, while
 * categoriesMap holds selection states to restore when rows are bound. On each bind, the row's
 * category is looked up in categoriesMap by id. A match sets the row's selection and removes the
 * entry, and a miss leaves the row unselected. getSelectedCategories reads the same map, so its
 * answer depends on which entries remain in it.
 */
package com.nordabex.velvetor.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.CategoryViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CategoryListRecyclerAdapter extends BaseDiffRecyclerAdapter<XTCategory> implements BaseRecyclerAdapterCallback<XTCategory> {

    /**
     * The map of categories (and their status in terms of selection).
     */
    public Map<XTCategory, Boolean> categoriesMap = new HashMap<>();

    @Override
    protected DiffUtil.ItemCallback<XTCategory> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTCategory>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTCategory oldItem, @NonNull XTCategory newItem) {
                // Rows are matched by category id, so a category with changed fields keeps its row
                // and only its contents are compared below.
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTCategory oldItem, @NonNull XTCategory newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_recycler_item, parent, false);
        return new CategoryViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
        final XTCategory item = differ.getItem(position);

        if (item == null) {
            viewHolder.reset();
            return;
        }

        viewHolder.setData(item);

        boolean matchFound = false;
        Iterator<Map.Entry<XTCategory, Boolean>> iterator = categoriesMap.entrySet().iterator();
        // Stops right after a match, so the removal below doesn't break the iteration.
        while (iterator.hasNext() && !matchFound) {
            Map.Entry<XTCategory, Boolean> entry = iterator.next();
            // If the category was in a previously updated map, restore its status...
            if (entry.getKey().getId().equals(item.getId())) {
                boolean status = entry.getValue();
                // Remove the map element since it only exists on initialization.
                categoriesMap.remove(entry.getKey());
                viewHolder.setViewSelected(status);
                matchFound = true;
            }
        }

        if (!matchFound) {
            // Rows with no stored entry are cleared explicitly, because a recycled holder could
            // still show the selection of the category it displayed before.
            viewHolder.setViewSelected(false);
        }

    }

    /**
     * Returns a {@link List} of all the selected categories.
     *
     * @return the selected categories.
     */
    public List<XTCategory> getSelectedCategories() {
        List<XTCategory> selectionList = new ArrayList<>();
        // Collects only keys mapped to true. Entries that onBindViewHolder has already removed are
        // not part of the result, and an empty map yields an empty list.
        for (Map.Entry<XTCategory, Boolean> entry : categoriesMap.entrySet()) {
            if (entry.getValue()) {
                selectionList.add(entry.getKey());
            }
        }
        return selectionList;
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.category_recycler_item;
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {}
}
