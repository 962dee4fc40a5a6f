/*
 * Presents the full list of geographic areas from EssentialItems as a single page. loadInitial
 * hands over the whole list with null previous and next keys, which tells the paging library that
 * no other pages exist, so loadBefore and loadAfter are not reached and do nothing.
 */
package com.nordabex.velvetor.model.datasource;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.utils.EssentialItems;

public class GeoAreaListDataSource extends BasePageKeyedDataSource<String, XTGeoarea> {

    GeoAreaListDataSource() {
        super(VelveTorApplication.getAppContext());
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, final @NonNull LoadInitialCallback<String, XTGeoarea> callback) {
        EssentialItems.INSTANCE.getAllGeoAreas(list -> {
            callback.onResult(list, null, null);
        }, false);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, final @NonNull LoadCallback<String, XTGeoarea> callback) {
    }

    @Override
    public void loadAfter(final @NonNull LoadParams<String> params, final @NonNull LoadCallback<String, XTGeoarea> callback) {
    }
}
