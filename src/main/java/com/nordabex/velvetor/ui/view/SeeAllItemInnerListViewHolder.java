/*
 * A row holding only a disclosure indicator tinted with the app's accent colour; binding and reset
 * change nothing, so the row looks the same for every ad.
 */
package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class SeeAllItemInnerListViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAd> {

    DisclosureIndicator image;

    public SeeAllItemInnerListViewHolder(View itemView, Context c) {
        super(itemView);

        image = (DisclosureIndicator) itemView.findViewById(R.id.see_all_image);
        // SRC_IN keeps the indicator's shape and replaces its colours with the accent colour.
        image.setColorFilter(ContextCompat.getColor(c, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
    }


    @Override
    public void reset() {

    }

    @Override
    public void setData(final XTAd item) {

    }


}
