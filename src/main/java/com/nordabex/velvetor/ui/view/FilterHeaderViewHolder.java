/*
 * Header row of the filter list that shows only a fixed delete icon, chosen once when the holder
 * is built and never changed by binding.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTFilterView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class FilterHeaderViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTFilterView> {
    public XTCircleImageView image;

    public FilterHeaderViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.filter_view_image);
        image.setCustomImage(R.drawable.ic_delete_24dp);

    }

    @Override
    public void reset() {
    }

    /**
     * The header has no per-item data, so both reset and setData leave the view as the constructor
     * set it.
     */
    @Override
    public void setData(XTFilterView filterView) {
    }

}
