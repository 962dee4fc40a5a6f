/*
 * Pages search results for one cluster around a location, sending the ad type and filter map with
 * every request. Page URLs from each response are stored in the prev and next fields and passed
 * back to the client on the following call, so the keys the paging library supplies are not used.
 * With no location, none of the loads sends a request or calls its callback.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTCluster;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.HashMap;

public class ClusterDataSource extends BasePageKeyedDataSource<String, XTSearchList> {
    /**
     * This is null when the factory has had no setFilter call, and every load checks it first.
     */
    private Location mLocation;
    private XTCluster mCluster;
    private AdType mAdType;
    private HashMap<String, String> mFilters;

    public String  prev;
    public String  next;

    ClusterDataSource(Context context, XTCluster cluster, Location location, AdType adType,HashMap<String, String> xtFilter) {
        super(context);

        mCluster = cluster;
        mLocation = location;
        mAdType = adType;
        mFilters = xtFilter;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTSearchList> callback) {
        if (mLocation != null) {
            Client.getInstance().getAdsByCluster(mCluster, mLocation, mAdType,mFilters,null, null, new NetworkCallback<ListResponse<XTSearchList>>() {
                @Override
                public void onSuccess(ListResponse<XTSearchList> result) {
                    // With a null previous key, the paging library treats the first page as the
                    // start of the list and does not ask for earlier pages.
                    prev = null;
                    // The forward URL comes from getPrevUrl, matching what loadAfter reads on each
                    // later page.
                    next = result.getPrevUrl();
                    callback.onResult(result.getItems(), prev, next);
                }

                @Override
                public void onFailure(NetworkError err) {
                    handleFailure(err);
                }
            });
        }
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTSearchList> callback) {
        if (mLocation != null) {
            Client.getInstance().getAdsByCluster(mCluster, mLocation, mAdType,mFilters,prev,null, new NetworkCallback<ListResponse<XTSearchList>>() {
                @Override
                public void onSuccess(ListResponse<XTSearchList> result) {
                    prev = result.getNextUrl();
                    callback.onResult(result.getItems(), prev);
                }

                @Override
                public void onFailure(NetworkError err) {
                }
            });
        }
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTSearchList> callback) {
        if (mLocation != null) {
            // Sends the stored next URL as the page to fetch, then replaces it with the URL from
            // this response, so each successful call moves the cursor forward by one page.
            Client.getInstance().getAdsByCluster(mCluster, mLocation, mAdType,mFilters,next,null, new NetworkCallback<ListResponse<XTSearchList>>() {
                @Override
                public void onSuccess(ListResponse<XTSearchList> result) {
                    next = result.getPrevUrl();
                    callback.onResult(result.getItems(), next);
                }

                @Override
                public void onFailure(NetworkError err) {
                    handleFailure(err);
                }
            });
        }
    }
}
