/*
 * Shows one active filter as a row with its text and a fixed clear icon. Taps on the icon's
 * container are reported through the adapter's inner-click path, so the list can tell a tap on
 * clear apart from a tap on the row.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTFilterView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class FilterItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTFilterView> {

    public AppCompatTextView title;
    public ConstraintLayout imageContainer;
    public XTCircleImageView image;

    public FilterItemViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.filter_view_text);
        imageContainer = itemView.findViewById(R.id.filter_view_image_container);
        image = itemView.findViewById(R.id.filter_view_image);
        // The icon is set once here because every filter row shows the same clear drawable.
        image.setCustomImage(R.drawable.ic_clear_black_24dp);
        // The listener goes on the container rather than the icon, so the whole container area
        // counts as the clear target.
        addInnerClickListener(imageContainer);
    }

    @Override
    public void setData(XTFilterView filterView) {
        // Only the text depends on the item; nothing else needs rebinding when the row is
        // recycled.
        title.setText(filterView.text);
    }

    @Override
    public void reset() {

    }
}
