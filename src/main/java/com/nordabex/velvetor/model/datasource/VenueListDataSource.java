/*
 * Loads nearby venues for one fixed coordinate pair as a single page. The initial load asks the
 * network client for venues at lat/lng and hands them to Paging with no keys before or after.
 * loadAfter and loadBefore are empty, so the list ends with that first result.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.location.foursquare.XTFourSquareResponse;
import com.nordabex.velvetor.location.foursquare.XTVenue;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.ArrayList;
import java.util.List;

public class VenueListDataSource extends BasePageKeyedDataSource<String, XTVenue> {

    /**
     * Fixed for the life of the source; invalidation creates a new source, but the factory passes
     * the same values again.
     */
    private final double lat, lng;

    /**
     * Package-private, so instances are created inside this package, as the factory does.
     */
    VenueListDataSource(Context context, double lat, double lng) {
        super(context);
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void loadInitial(@NonNull PageKeyedDataSource.LoadInitialParams<String> params,
                            @NonNull final PageKeyedDataSource.LoadInitialCallback<String, XTVenue> callback) {
        Client.getInstance().getVenues(lat, lng, new NetworkCallback<XTFourSquareResponse>() {
            @Override
            public void onSuccess(XTFourSquareResponse result) {
                List<XTVenue> venues = new ArrayList<>();
                // The blank entry is added only when venues came back, so an empty response yields
                // an empty list rather than a lone blank item.
                if (result.getVenues().size() > 0) {
                    // Empty venue placed before the results.
                    venues.add(new XTVenue());
                    venues.addAll(result.getVenues());
                }
                // Null previous and next keys tell Paging there are no other pages, so it does not
                // ask loadBefore or loadAfter for more.
                callback.onResult(venues, null, null);
            }

            @Override
            public void onFailure(NetworkError err) {
                // The error goes to the base class's handleFailure, and callback.onResult is not
                // called on this path.
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull final PageKeyedDataSource.LoadCallback<String, XTVenue> callback) {
    }

    @Override
    public void loadBefore(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull final PageKeyedDataSource.LoadCallback<String, XTVenue> callback) {
    }
}
