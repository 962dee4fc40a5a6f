/*
 * Shows a map of ad clusters inside a parent ExploreFragment and a horizontal list of the ads in
 * whichever cluster is tapped. MapManager owns the map and calls back here on map and cluster
 * clicks and on camera moves, and each idle camera reloads clusters for the visible bounds through
 * Client. A tapped cluster refreshes AdClusterListViewModel, whose paged results feed the adapter,
 * and tapping an ad pushes AdDetailFragment. The ad type and filters are shared through static
 * fields on ExploreFragment, which is why onCreateOptionsMenu and onAdTypeChanged compare
 * currentMapAdType against ExploreFragment.currentExploreAdType before reloading.
 */
package com.nordabex.velvetor.ui.home;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.XTCluster;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.model.viewmodel.AdClusterListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.list.AdMapListRecyclerAdapter;
import com.nordabex.velvetor.utils.FragmentsUtils;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

import java.util.HashMap;

/**
 * This fragment shows a google map with all the markers and cluster items
 */
public class ExploreMapFragment extends AdTypeListenerFragment implements BaseRecyclerAdapterCallback<XTSearchList>, MapManager.MapManageCallback, ExploreFragment.OnFilterHasSetListener {
    private VelvetorLoadingRecyclerView clusterRecyclerView;
    private AdMapListRecyclerAdapter clusterAdapter;

    /**
     * Static, so the value set by newInstance or setMyLocation is shared by every instance and
     * survives fragment recreation; it is passed to cluster searches and view-model refreshes.
     */
    private static Location myLocation;
    private AdClusterListViewModel adClusterViewModel;
    public MapManager mapManager;
    /**
     * Ad type last loaded on the map, kept as the int from AdType.toInt() so it can be compared
     * with ExploreFragment.currentExploreAdType.
     */
    private int currentMapAdType;
    private ExploreFragment exploreFragment;

    /**
     * Requires myLocation to have been set first through newInstance or setMyLocation, since it
     * reads the static field directly.
     */
    public static LatLng getMyLocationLatLng() {
        return new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
    }

    public static void setMyLocation(Location myLocation) {
        ExploreMapFragment.myLocation = myLocation;
    }


    public ExploreMapFragment() {
        // Starts from the ad type the base class reports at construction, so the first
        // onCreateOptionsMenu only reloads if the parent's shared type differs.
        currentMapAdType = getCurrentAdType().toInt();
    }

    public static ExploreMapFragment newInstance(Location location) {
        ExploreMapFragment fragment = new ExploreMapFragment();
        Bundle args = new Bundle();
        // The bundle stays empty; the location goes into the static field instead of the
        // arguments.
        fragment.setArguments(args);
        myLocation = location;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The parent is kept so filter events reach this fragment through the
        // OnFilterHasSetListener methods below; the listener is removed again in onStop.
        exploreFragment = (ExploreFragment) getParentFragment();
        if (exploreFragment != null) {
            exploreFragment.addOnFilterHasSetListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (exploreFragment != null) {
            exploreFragment.removeOnFilterHasSetListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items the parent or a previous page put in the toolbar before
        // this fragment's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_home_list, menu);
        // The flag is consumed here, so returning from the explore screen triggers at most one
        // reload, and only when its ad type differs from the base class's current one.
        if (ExploreFragment.isExploreFragmentOnScreen) {
            ExploreFragment.isExploreFragmentOnScreen = false;
            if (ExploreFragment.currentExploreAdType != getCurrentAdType().toInt()) {
                requestClusters();
            }
        }
        // Runs on every menu rebuild. If the shared ad type changed elsewhere, the activity's
        // switch is moved to match, the new type is recorded, and clusters are reloaded.
        if (ExploreFragment.currentExploreAdType != currentMapAdType) {
            ((MainActivity) getActivity()).getAdTypeSwitchContentManager().manualChangeToAdType(ExploreFragment.currentExploreAdType);
            currentMapAdType = ExploreFragment.currentExploreAdType;
            requestClusters();
        }
    }

    protected void addListener() {
        exploreFragment.addOnFilterHasSetListener(ExploreMapFragment.this);
    }

    protected void removeListener() {
        exploreFragment.removeOnFilterHasSetListener(ExploreMapFragment.this);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home_list:
                // Asks the parent to swap between this map and the list view.
                exploreFragment.toggleFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cluster list stays hidden until a cluster is tapped.
        clusterRecyclerView.setVisibility(View.GONE);
        clusterRecyclerView.setRefreshLayoutEnabled(false);

        // The view model is scoped to this fragment, and the observer to the view lifecycle, so
        // updates stop once the view is destroyed. clusterAdapter is always set by then, because
        // onViewCreated runs before onActivityCreated.
        adClusterViewModel = ViewModelProviders.of(this).get(AdClusterListViewModel.class);
        adClusterViewModel.init(null);
        adClusterViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<PagedList<XTSearchList>>() {
            @Override
            public void onChanged(@Nullable PagedList<XTSearchList> clusterAds) {
                // Each new paged list from a cluster refresh is handed to whichever adapter is
                // currently attached, since cluster clicks and resets replace the adapter.
                clusterAdapter.addItems(clusterAds);
                clusterAdapter.notifyDataSetChanged();
            }
        });

        // Forces onCreateOptionsMenu to run again so the ad type check there happens once the view
        // model exists.
        requireActivity().invalidateOptionsMenu();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_map_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FragmentsUtils.Companion.registerOnFragmentIsLast(ExploreMapFragment.this, 1, (isLast) -> {
            if (isLast) {
                // The parent's connection status handling runs only when the callback reports this
                // fragment as last.
                exploreFragment.handleConnectionStatusListener();
            }
            return null;
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.home_map_map);
        final XTAppCompatImageView fab = view.findViewById(R.id.home_map_fab);
        // MapManager gets the FAB and the map fragment. Being passed to getMapAsync, it receives
        // the GoogleMap when ready, and until then getGoogleMap() is checked for null before any
        // search.
        mapManager = new MapManager(getContext(), fab, mapFragment);
        mapManager.setCallback(this);
        mapFragment.getMapAsync(mapManager);

        clusterRecyclerView = view.findViewById(R.id.home_map_recycler);
        clusterRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Snap sizes are read from dimension resources and truncated to whole pixels.
        clusterRecyclerView.addSnap((int) getContext().getResources().getDimension(R.dimen.ad_list_width_size), (int) getContext().getResources().getDimension(R.dimen.paddingSmall));
        clusterAdapter = new AdMapListRecyclerAdapter();
        clusterAdapter.setItemClickListener(this);
        clusterRecyclerView.setAdapter(clusterAdapter);

        FragmentActivity lifecycleActivity = getActivity();
        if (lifecycleActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) lifecycleActivity;
            // Toolbar setup only happens when hosted by MainActivity.
            mainActivity.toolbarHandler.clearToolbar();
            mainActivity.toolbarHandler.setNotificationBellVisible(true);
            mainActivity.toolbarHandler.setAdTypeDisplay();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated so the callback is not kept after the view
        // is gone.
        FragmentsUtils.Companion.deregisterOnFragmentIsLast(ExploreMapFragment.this);
    }

    @Override
    public void onMapManagerReady() {
        // do nothing
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Also clears focus on the parent's search field, so it no longer holds the keyboard.
        exploreFragment.getFilterTextSearch().clearFocus();
    }

    @Override
    public void onClusterClick(XTCluster cluster) {
        clusterRecyclerView.setVisibility(View.VISIBLE);
        // A fresh adapter per tap keeps the previous cluster's items from mixing with the new page
        // list before the view model refresh delivers it.
        clusterAdapter = new AdMapListRecyclerAdapter();
        clusterRecyclerView.setAdapter(clusterAdapter);
        clusterAdapter.setItemClickListener(this);
        // The view model loads this cluster's ads for the stored location, current ad type and the
        // shared filter map.
        adClusterViewModel.refresh(cluster, myLocation, getCurrentAdType(), ExploreFragment.mFilterData.getHashMap());
    }

    @Override
    public void onMapClick(LatLng clickedLatLong) {
        hideKeyboard();
        clusterRecyclerView.setVisibility(View.GONE);
        resetClusterAdapter();
    }

    @Override
    public void onCameraIdle() {

        // Every camera stop clears the selected marker and closes the cluster list before
        // reloading, because the old cluster may no longer exist at the new zoom.
        mapManager.deselectLastClickedMarker();
        clusterRecyclerView.setVisibility(View.GONE);
        resetClusterAdapter();

        // The location is built from the centre of the visible bounds rather than the user's
        // position, but searchCluster still prefers a filter location when one is set.
        Location location = new Location("");
        if (mapManager.getGoogleMap() != null) {
            location.setLatitude(mapManager.getBounds().getCenter().latitude);
            location.setLongitude(mapManager.getBounds().getCenter().longitude);
            searchCluster(location);
        }

    }

    private void resetClusterAdapter() {
        // The old adapter is emptied before being replaced, so the recycler never shows stale
        // items while swapping.
        clusterAdapter.clear();
        clusterAdapter.notifyDataSetChanged();

        clusterAdapter = new AdMapListRecyclerAdapter();
        clusterRecyclerView.setAdapter(clusterAdapter);
        clusterAdapter.setItemClickListener(this);
    }

    @Override
    public void onCameraMoving() {
        hideKeyboard();
    }

    private void requestClusters() {
        // Uses the location manager's last known position rather than the static myLocation.
        Location location = VelvetorLocationManager.getInstance().getLastKnownLocation();
        searchCluster(location);
    }

    private void searchCluster(Location location) {
        // Nothing happens until the map is ready, so calls before onMapReady are dropped, not
        // queued.
        if (mapManager.getGoogleMap() == null) {
            return;
        }

        LatLngBounds latLngBounds = mapManager.getBounds();
        LatLng southwest = latLngBounds.southwest;
        LatLng northeast = latLngBounds.northeast;
        // Two extra corners are made by mixing the bounds' latitudes and longitudes; only these
        // two are sent as the search area.
        LatLng northwest = new LatLng(southwest.latitude, northeast.longitude);
        LatLng southeast = new LatLng(northeast.latitude, southwest.longitude);

        HashMap<String, String> filterTypeMap = ExploreFragment.mFilterData.getHashMap();
        // The zoom float is sent as text, e.g. a zoom of 12.5 goes out as "12.5".
        String zoom = String.valueOf(mapManager.getGoogleMap().getCameraPosition().zoom);

        // A location chosen in the filter takes priority over the location passed in.
        Client.getInstance().getClustersNearMe(
                ExploreFragment.mFilterData.location != null ? ExploreFragment.mFilterData.location : location,
                northwest,
                southeast,
                getCurrentAdType(),
                filterTypeMap,
                zoom, new NetworkCallback<ListResponse<XTCluster>>() {
                    @Override
                    public void onSuccess(ListResponse<XTCluster> result) {
                        // Clusters returned by the server are handed to MapManager to be drawn.
                        mapManager.addClustersOnMap(result.getItems());
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        // The response can arrive after the fragment is detached, when there is no
                        // context for a Toast, so the error is dropped.
                        if (getContext() == null) {
                            return;
                        }
                        Toast.makeText(getContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    @Override
    public void onClickItem(int position, XTSearchList item, View view) {
        // Push the detail fragment to the front when selecting the ad
        AdDetailFragment adDetailFragment = (AdDetailFragment)
                getChildFragmentManager().findFragmentByTag(AdDetailFragment.class.getName());
        // An existing detail fragment found by tag in the child manager is reused; otherwise one
        // is built from the first ad in the tapped item, so the item must hold at least one ad.
        if (adDetailFragment == null) {
            adDetailFragment = AdDetailFragment.newInstance(item.ads.get(0).getId().longValue(), item.ads.get(0).getDistanceAsString());
        }
        ((MainActivity) requireActivity()).pushFragment(adDetailFragment);
    }

    @Override
    public void onClickInnerViewItem(int position, XTSearchList theSearchList, View view) {
        // Do nothing
    }

    @Override
    public void onAdTypeChanged(AdType adType) {
        // While the list is on screen, only the type is recorded; onCreateOptionsMenu reloads the
        // map when it becomes visible again.
        if (exploreFragment.getDisplayingFragment() instanceof ExploreListFragment) {
            currentMapAdType = adType.toInt();
            return;
        }

        if (exploreFragment.getDisplayingFragment() instanceof ExploreMapFragment) {
            ExploreFragment.currentExploreAdType = adType.toInt();
            // A real type change clears the selection, the cluster list, the adapter and all
            // markers, and adjusts the parent's filters before the search below runs.
            if (currentMapAdType != adType.toInt()) {
                currentMapAdType = adType.toInt();
                mapManager.setLastClickedMarkerNull();
                clusterRecyclerView.setVisibility(View.GONE);
                clusterAdapter.clear();
                clusterAdapter.notifyDataSetChanged();
                clusterAdapter = new AdMapListRecyclerAdapter();
                clusterRecyclerView.setAdapter(clusterAdapter);
                exploreFragment.adjustFilters();

                mapManager.clearMarkers();
            }

            searchCluster(myLocation);
        }
    }

    @Override
    public void onDeleteFilterTags() {
        clusterRecyclerView.setVisibility(View.GONE);
        // Clusters are reloaded only once the map exists.
        if (mapManager.getGoogleMap() != null) {
            requestClusters();
        }
    }

    @Override
    public void onApplyFilter(Location searchedLocation) {
        clusterRecyclerView.setVisibility(View.GONE);

        if (searchedLocation != null) {
            if (mapManager.getGoogleMap() == null) {
                return;
            }
            // A searched location moves the camera there at MapManager's zoom, and the resulting
            // idle callback reloads clusters for the new view.
            mapManager.getGoogleMap().animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(searchedLocation.getLatitude(), searchedLocation.getLongitude()), mapManager.getZoom()));
        } else {
            Location location = VelvetorLocationManager.getInstance().getLastKnownLocation();
            if (mapManager.getGoogleMap() == null) {
                return;
            }
            // Location.distanceBetween writes the distance in metres into results[0]. With a
            // threshold of 0, any offset between the camera target and the last known location,
            // even 1 metre, animates the camera, while an exact match leaves it still.
            float[] results = new float[1];
            Location.distanceBetween(
                    mapManager.getGoogleMap().getCameraPosition().target.latitude,
                    mapManager.getGoogleMap().getCameraPosition().target.longitude,
                    location.getLatitude(),
                    location.getLongitude(),
                    results);
            final float threshold = 0;
            if (results[0] > threshold) {
                mapManager.getGoogleMap().animateCamera(
                        CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), mapManager.getZoom()));
            }
        }

        // Runs after either camera branch, using the static myLocation; searchCluster still
        // prefers a filter location when one is set.
        searchCluster(myLocation);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
