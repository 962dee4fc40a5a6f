/*
 * Pages through nearby items for the explore screen, using page URLs returned by the server as
 * paging keys. The constructor fixes one position, and every request sends it along with the ad
 * type and filter map. It comes from the filter, else the location manager's last fix, else a
 * blank Location. When the explore screen's filter text is non-empty, loadInitial also searches
 * user profiles and puts them as one extra XTSearchList at the head of the first page. Outcomes
 * are reported through the static listener, which must be set with setListener before any load
 * finishes.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTFilter;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.home.ExploreFragment;

import java.util.HashMap;
import java.util.List;

public class HomeDataSource extends BasePageKeyedDataSource<String,XTSearchList> {
    /**
     * URL cursor that loadAfter sends with its request; it stays null until loadInitial succeeds.
     */
    public String next;
    public String prev;
    /**
     * Static, so it is shared by every HomeDataSource and the last setListener call receives every
     * instance's callbacks. It is used without a null check.
     */
    static FinishedLoadingCallback listener;
    /**
     * Page URLs of the profile search, stored by loadInitial and not read anywhere in this class.
     */
    public String nextUser;
    public String prevUser;
    private final XTFilter mFilterData;
    private final AdType mAdType;
    /**
     * Fixed at construction, so a new position only takes effect in a new data source.
     */
    private Location loc;
    /**
     * Stays null when no filter is given and is then passed to every request as null.
     */
    private HashMap<String, String> mapFilters = null;

    public static void setListener(FinishedLoadingCallback l){
        listener = l;
    }

    HomeDataSource(Context context, AdType a, XTFilter filterData) {
        super(context);
        Location location =null;
        mFilterData = filterData;
        if (mFilterData != null) {
            mapFilters = mFilterData.getHashMap();
            location = filterData.location;
        }
        mAdType = a;
        // A blank Location reads latitude and longitude as 0, so requests then go out for the
        // point 0,0.
        if (location==null){
            if (VelvetorLocationManager.getInstance().getLastKnownLocation()!=null){
                location = VelvetorLocationManager.getInstance().getLastKnownLocation();
            }else{
                location = new Location("");
            }
        }
        loc =location;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTSearchList> callback) {
        // A null cursor requests the first page.
        Client.getInstance().getItemsNearMe(new LatLng(loc.getLatitude(), loc.getLongitude()), null, mAdType.toInt(), mapFilters, new NetworkCallback<ListResponse<XTSearchList>>() {
            @Override
            public void onSuccess(final ListResponse<XTSearchList> result) {
                prev = null;
                // The response's previous-page URL becomes next, and loadAfter sends it back as
                // its cursor.
                next = result.getPrevUrl();
                // Reads the static filter on ExploreFragment, not mFilterData, and requires its
                // text to be non-null.
                if (!ExploreFragment.mFilterData.text.equals("")) {
                    Client.getInstance().getSearchProfile(ExploreFragment.mFilterData.text, new NetworkCallback<ListResponse<User>>() {
                        @Override
                        public void onSuccess(ListResponse<User> resultUsers) {
                            // With no items and no users, the listener is told there is no result,
                            // and the callback still runs below.
                            if(result.getItems().size() == 0 && resultUsers.getItems().size() == 0) {
                                listener.onFinishedLoadingWithoutResult();
                            }
                            // The branch follows the total count, not the size of the returned
                            // user list.
                            if(resultUsers.getTotalCount()==0) {

                                callback.onResult(result.getItems(), prev, next);

                            }else {
                                // The users are wrapped in one entry and inserted into the
                                // response's own list. With 5 items this gives 6 entries, the
                                // users at index 0. With 0 items the size is 1, and a blank entry
                                // is appended so the page holds 2.
                                XTSearchList newList= new XTSearchList(resultUsers.getItems());
                                List<XTSearchList> newListAll = result.getItems();
                                newListAll.add(0,newList);
                                nextUser = resultUsers.getNextUrl();
                                prevUser = resultUsers.getPrevUrl();
                                if(newListAll.size() == 1){
                                    newListAll.add(1,new XTSearchList());
                                }
                                callback.onResult(newListAll, prev, next);

                            }
                        }

                        @Override
                        public void onFailure(NetworkError err) {
                            // If the profile search fails, the items arrive with null keys, so the
                            // paging library loads no further pages.
                            callback.onResult(result.getItems(), null, null);

                        }
                    });

                } else {
                    callback.onResult(result.getItems(), prev, next);

                }
                // This runs as soon as the profile search is sent, so it can fire before profile
                // results arrive. With no filter text and zero items, neither listener method is
                // called.
                if (result.getItems().size() > 0) {
                    listener.onFinishedLoading();
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
                listener.onFinishedLoadingWithoutResult();
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTSearchList> callback) {
        // loadBefore sends prev as its cursor and then replaces prev with the response's next-page
        // URL.
        Client.getInstance().getItemsNearMe(new LatLng(loc.getLatitude(), loc.getLongitude()), prev, mAdType.toInt(), mapFilters, new NetworkCallback<ListResponse<XTSearchList>>() {
            @Override
            public void onSuccess(final ListResponse<XTSearchList> result) {
                prev=result.getNextUrl();
                callback.onResult(result.getItems(),prev);
            }

            // A failure here is ignored: neither handleFailure nor the callback runs.
            @Override
            public void onFailure(NetworkError err) {
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTSearchList> callback) {
        // Sends the cursor stored by the last successful load and replaces it with this response's
        // previous-page URL.
        Client.getInstance().getItemsNearMe(new LatLng(loc.getLatitude(), loc.getLongitude()), next, mAdType.toInt(), mapFilters, new NetworkCallback<ListResponse<XTSearchList>>() {
            @Override
            public void onSuccess(final ListResponse<XTSearchList> result) {
                next=result.getPrevUrl();
                callback.onResult(result.getItems(),next);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

}
