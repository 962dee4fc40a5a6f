/*
 * Binds an XTCategory to a row whose checkmark toggles when the row is tapped. Each toggle records
 * the new state for that category in the adapter's categoriesMap, which the adapter shares across
 * all its holders.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.list.CategoryListRecyclerAdapter;

public class CategoryViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTCategory> {


    private final LoaderTextView category_name;
    private final AppCompatImageButton category_image;
    CategoryListRecyclerAdapter categoryAdapter;
    XTCategory item;

    /**
     * Tracks this holder's checkmark state; the click listener flips it.
     */
    private boolean isSelected = false;

    public CategoryViewHolder(final CategoryListRecyclerAdapter categoryListRecyclerAdapter, final View v) {
        super(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each tap inverts the current state, so two taps return to unselected.
                setViewSelected(!isSelected);
            }
        });
        categoryAdapter = categoryListRecyclerAdapter;
        category_name = v.findViewById(R.id.category_name);
        category_image = v.findViewById(R.id.category_checkmark);
    }

    @Override
    public void reset() {
        category_name.resetLoader();
    }

    @Override
    public void setData(final XTCategory item) {
        // Kept so setViewSelected knows which category to record.
        this.item = item;
        category_name.setText(item.name);
    }


    /**
     * Sets the state and the checkmark visibility, then records the state for the current item.
     * Unselecting stores false rather than removing the entry.
     */
    public void setViewSelected(final boolean selected) {
        if (selected) {
            isSelected = true;
            category_image.setVisibility(View.VISIBLE);
            // Removing before put makes the current item instance the stored key; a plain put on
            // an equal key would keep the old key object.
            categoryAdapter.categoriesMap.remove(item);
            categoryAdapter.categoriesMap.put(item, true);
        } else {
            isSelected = false;
            category_image.setVisibility(View.GONE);
            categoryAdapter.categoriesMap.remove(item);
            categoryAdapter.categoriesMap.put(item, false);
        }
    }
}
