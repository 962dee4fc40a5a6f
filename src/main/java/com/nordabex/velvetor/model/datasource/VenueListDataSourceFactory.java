/*
 * Creates VenueListDataSource instances for one coordinate pair and publishes each new one through
 * a LiveData holder. A caller holding the factory can invalidate the latest source to run the
 * venue search again at the same place.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.location.foursquare.XTVenue;

public class VenueListDataSourceFactory extends DataSource.Factory<String, XTVenue> {

    private final Context mContext;
    /**
     * Copied into every source the factory creates, so invalidation never changes where the search
     * runs.
     */
    private final double lat;
    private final double lng;
    private final MutableLiveData<VenueListDataSource> mutableLiveData;

    public VenueListDataSourceFactory(Context context, double lat, double lng) {
        mContext = context.getApplicationContext();
        this.lat = lat;
        this.lng = lng;
        mutableLiveData = new MutableLiveData<>();
    }

    @NonNull
    @Override
    public DataSource<String, XTVenue> create() {
        VenueListDataSource datasource = new VenueListDataSource(mContext, lat, lng);
        // Posted rather than set because Paging calls create() on a background thread. getValue
        // can therefore still be null for a moment after creation.
        mutableLiveData.postValue(datasource);
        return datasource;
    }

    public MutableLiveData<VenueListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
