/*
 * Binds a geographic area to a row with its description as the title, its credit cost, and a
 * localized line with the number of product slots still available.
 */
package com.nordabex.velvetor.ui.view;

import android.content.res.Resources;
import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class GeoAreaItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTGeoarea> {

    public LoaderTextView title;
    public LoaderTextView description;
    public LoaderTextView credits;

    public GeoAreaItemViewHolder(View itemView) {
        super(itemView);

        title  = (LoaderTextView) itemView.findViewById(R.id.geoarea_item_title);
        description  = (LoaderTextView)itemView.findViewById(R.id.geoarea_item_description);
        credits  = (LoaderTextView)itemView.findViewById(R.id.geoarea_item_credits);
    }

    @Override
    public void reset() {
        // All three text loaders are reset, because all three are filled again in setData.
        title.resetLoader();
        description.resetLoader();
        credits.resetLoader();
    }

    @Override
    public void setData(XTGeoarea geoarea) {
        Resources resources = itemView.getContext().getResources();
        // The credits are turned into a string so setText is given text rather than an int
        // resource id.
        credits.setText(String.valueOf(geoarea.credits));
        title.setText(geoarea.desc);
        // The available count is passed into the slots_available format string; for example, 3
        // available slots is formatted with 3 in place.
        description.setText(resources.getString(R.string.slots_available, geoarea.productsGeoArea.available));
    }
}
