/*
 * Builds the paged venue list for the fragment. init() reads the last known location, makes a
 * VenueListDataSourceFactory for it and wraps the factory in LiveData through
 * LivePagedListBuilder. refresh() invalidates the current source so that the builder emits a new
 * list. init() must run before getItems(), which returns null until then.
 */
package com.nordabex.velvetor.location.foursquare;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.datasource.VenueListDataSource;
import com.nordabex.velvetor.model.datasource.VenueListDataSourceFactory;

public class VenueViewModel extends AndroidViewModel {

    private double lat;
    private double lng;

    private VenueListDataSourceFactory factory;
    private LiveData<PagedList<XTVenue>> data;

    public VenueViewModel(Application application) {
        super(application);
    }

    public void init() {
        lat = VelvetorLocationManager.getInstance().getLastKnownLocation().getLatitude();
        lng = VelvetorLocationManager.getInstance().getLastKnownLocation().getLongitude();
        factory = new VenueListDataSourceFactory(getApplication().getApplicationContext(), lat, lng);

        // Placeholders are on, so unloaded rows arrive as null items and the adapter shows them in
        // their loading state.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(9999).setEnablePlaceholders(true)
                .build();
        data = new LivePagedListBuilder<>(factory, config).build();
    }

    public LiveData<PagedList<XTVenue>> getItems() {
        return data;
    }

    /**
     * Needs the factory's LiveData to hold the current data source; invalidating it makes the
     * builder ask the factory for a fresh one.
     */
    public void refresh() {
        ((VenueListDataSource) factory.getMutableLiveData().getValue()).invalidate();
    }
}
