/*
 * Pages through ads for a geoarea, ad type and search query for the Paging library. In the normal
 * mode it puts a placeholder at the head of the first page. Most-interesting mode skips that
 * placeholder. loadInitial sends the last known location, or an empty Location when none is known.
 * It stores the next URL and tells an optional listener whether anything was found. loadAfter and
 * loadBefore page from the stored next and prev URLs without a location. Failures go to
 * handleFailure.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class ShowcaseAreaDataSource extends BasePageKeyedDataSource<String, XTAd> {
    /**
     * Geoarea sent with every request; fixed for the life of this source.
     */
    private final XTGeoarea mGeoarea;
    private AdType adType;
    private String query;
    /**
     * Previous-page URL; null after loadInitial and replaced by each loadBefore.
     */
    public String prev;
    /**
     * Next-page URL, read by loadAfter and replaced after each successful forward load.
     */
    public String next;
    /**
     * Selects between the plain list (true) and the list led by a placeholder item (false).
     */
    boolean isDataForMostInteresting;
    /**
     * Optional; every call site checks it for null before use.
     */
    private FinishedLoadingCallback listener;

    ShowcaseAreaDataSource(Context context, final XTGeoarea geoArea, AdType adType, boolean isDataForMostInteresting, String query) {
        super(context);
        this.adType = adType;
        this.query = query;
        mGeoarea = geoArea;
        this.isDataForMostInteresting = isDataForMostInteresting;
    }

    /**
     * Must be set before loadInitial finishes for this source to report its first result.
     */
    public void setCustomListener(FinishedLoadingCallback custom) {
        listener = custom;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTAd> callback) {
        // When no last known location exists, a new Location with an empty provider is sent, so
        // the request always receives a Location object.
        Client.getInstance().getAdsByGeoArea(mGeoarea, VelvetorLocationManager.getInstance().getLastKnownLocation() != null ? VelvetorLocationManager.getInstance().getLastKnownLocation() : new Location(""), null, adType, query, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(ListResponse<XTAd> result) {
                prev = null;
                next = result.getNextUrl();

                // Most-interesting mode adds no placeholder.
                if (isDataForMostInteresting) {
                    // In this mode the page goes to Paging before the listener is notified.
                    callback.onResult(result.getItems(), prev, next);
                    if (result.getItems().size() == 0) {
                        // if I have nothing, don't insert the AdType item
                        if (listener != null)
                            listener.onFinishedLoadingWithoutResult();
                    } else {
                        // notify that it has finished loading
                        if (listener != null)
                            listener.onFinishedLoading();
                    }
                } else {
                    // insert the AdType data at the beginning of the list
                    result.getItems().add(0, new XTAd());

                    if (result.getItems().size() == 0) {
                        ShowcaseAreaDataSource.super.loadInitial(params, callback);
                    } else {
                        // Exactly one item with a null id, while the query is non-empty, counts as
                        // an empty search. For example, 0 server ads with query "shoes" leave only
                        // the placeholder, size 1. This holds if a new XTAd reports a null id.
                        // With an empty query, the same lone placeholder counts as finished
                        // loading.
                        if (result.getItems().size() == 1 && result.getItems().get(0).getId() == null && !query.isEmpty()) {
                            // only the placeholder item is present: the search found nothing
                            if (listener != null)
                                listener.onFinishedLoadingWithoutResult();
                        } else {
                            // notify that it has finished loading
                            if (listener != null)
                                listener.onFinishedLoading();
                        }

                        // In this mode the listener is told before onResult delivers the page, the
                        // reverse of the most-interesting branch.
                        callback.onResult(result.getItems(), prev, next);
                    }
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
                // Only most-interesting mode tells the listener about a failed first load; the
                // normal mode leaves it waiting.
                if (isDataForMostInteresting && listener != null)
                    listener.onFinishedLoadingWithoutResult();
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTAd> callback) {
        // Later pages send no location and rely on the prev URL.
        Client.getInstance().getAdsByGeoArea(mGeoarea, null, prev, adType, query, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(ListResponse<XTAd> result) {
                prev = result.getPrevUrl();
                callback.onResult(result.getItems(), prev);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTAd> callback) {
        // Later pages send no location and rely on the stored next URL.
        Client.getInstance().getAdsByGeoArea(mGeoarea, null, next, adType, query, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(ListResponse<XTAd> result) {
                next = result.getNextUrl();
                callback.onResult(result.getItems(), next);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }
}
