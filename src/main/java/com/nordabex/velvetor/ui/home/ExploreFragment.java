/*
 * Runs the Explore screen, which holds a list child fragment and a map child fragment in one
 * container and switches between them. A static filter object, mFilterData, is kept in step with a
 * horizontal row of removable chips, filtersView. Search submissions, the filter dialog callback
 * (applyFilter), chip taps and delete-all each update the filter and the chip row, then notify the
 * registered OnFilterHasSetListener objects. Several methods rely on the list fragment being added
 * to the child manager before the map fragment, which onViewCreated guarantees by calling
 * presentList before presentMap.
 */
package com.nordabex.velvetor.ui.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.analytics.AnalyticsLogger;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.OffertType;
import com.nordabex.velvetor.model.XTFilter;
import com.nordabex.velvetor.model.XTFilterView;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.tutorial.Coach;
import com.nordabex.velvetor.tutorial.Tutorial;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorSearchView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;

/**
 * Acts as the search view's submit listener, the filter dialog's callback and the chip adapter's
 * click callback, so all three filter entry points funnel into this class's methods.
 */
public class ExploreFragment extends RootFragment implements VelvetorSearchView.QueryListener, FilterDialogFragment.FilterCallback, FilterListRecyclerAdapter.FilterCallback {
    public static final String TAG = "com.nordabex.velvetor.ui.home.ExploreFragment";
    /**
     * Listeners are added at most once each (see addOnFilterHasSetListener) and are told, in
     * insertion order, when a filter is applied or when chips are removed.
     */
    private final List<OnFilterHasSetListener> listeners = new ArrayList<>(2);
    /**
     * Static, so it is shared by every instance and outlives view recreation; presentMap creates
     * it with defaults only when it is still null, and applyFilter replaces it with the object the
     * caller passes in.
     */
    public static XTFilter mFilterData;
    /**
     * Reset to the product ad type in every onCreate, written into the filter by applyFilter, and
     * compared with the activity's switch in onCreateOptionsMenu to push this screen's ad type
     * back to it.
     */
    public static int currentExploreAdType;
    /**
     * In this file it is only ever set, to true, each time the chip list is rebuilt from a filter.
     */
    protected boolean areFiltersChanged = false;
    private LinearLayoutCompat filtersViewContainer;
    private FilterListRecyclerAdapter mRecyclerAdapterFilter;
    /**
     * Chip models shown in the filter row; createFilterViewFromFilterData replaces the whole list,
     * while search and chip removal edit it in place before refreshFilterList re-renders it.
     */
    private ArrayList<XTFilterView> filtersView = new ArrayList<>();
    private VelvetorSearchView mSearchView;
    private ExploreListFragment listFragment;
    private ExploreMapFragment mapFragment;
    /**
     * Starts as the map once initMapFragment adds it, then flips with each toggleFragment call;
     * handleConnectionStatusListener compares it against mapFragment.
     */
    private Fragment displayingFragment;

    /**
     * True only between onResume and onPause; onDestroyOptionsMenu also clears it.
     */
    public static boolean isExploreFragmentOnScreen = false;

    /**
     * Kept so the filter button can tell whether a dialog is already visible and avoid stacking a
     * second one.
     */
    FilterDialogFragment filterDialogFragment;

    public ExploreFragment() {}

    public void addOnFilterHasSetListener(OnFilterHasSetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnFilterHasSetListener(OnFilterHasSetListener listener) {
        listeners.remove(listener);
    }

    /**
     * Arguments are an empty Bundle; the fragment reads no arguments.
     */
    public static ExploreFragment newInstance() {
        ExploreFragment fragment = new ExploreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getRootFragmentToolbarName() {
        return null;
    }

    /**
     * Back navigation is allowed only while this fragment's own child back stack has at least one
     * entry.
     */
    @Override
    protected boolean shouldAllowBackNavigation() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Every fresh creation starts on the product ad type, whatever the activity's switch
        // showed before.
        currentExploreAdType = AdType.PRODUCT.toInt();

        //NOTIFICATION For Bell
        Client.getInstance().getNotifications(null, true, new NetworkCallback<ListResponse<XTNotification>>() {
            @Override
            public void onSuccess(ListResponse<XTNotification> result) {
                // The notification response is only logged; nothing is stored or shown from it
                // here.
                Log.i("Notification For Bell", "SUCCESS");
            }

            @Override
            public void onFailure(NetworkError err) {
                Log.i("Notification For Bell", "FAILURE");
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Child fragments come back in the order they were added, so index 0 is the list and index
        // 1 is the map.
        List<Fragment> explorePageFragments = getChildFragmentManager().getFragments();

        // Listeners are re-registered only when both children exist and have the expected types at
        // those positions.
        if (explorePageFragments.size() > 1 && explorePageFragments.get(0) instanceof ExploreListFragment
                && explorePageFragments.get(1) instanceof ExploreMapFragment) {
            ((ExploreListFragment) explorePageFragments.get(0)).addListener();
            ((ExploreMapFragment) explorePageFragments.get(1)).addListener();
        }

        // If the activity's ad type switch differs from this screen's ad type, the switch is set
        // back to match Explore.
        if (currentExploreAdType != ((MainActivity) requireActivity()).getAdTypeSwitchContentManager().getCurrentAdType().toInt()) {
            ((MainActivity) requireActivity()).getAdTypeSwitchContentManager().manualChangeToAdType(currentExploreAdType);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isExploreFragmentOnScreen = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isExploreFragmentOnScreen = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        isExploreFragmentOnScreen = false;

        // getChildFragmentManager throws when the fragment is not attached, hence the isAdded
        // guard before reading children.
        if (isAdded()) {
            List<Fragment> explorePageFragments = getChildFragmentManager().getFragments();
            // The casts rely on the list at index 0 and the map at index 1, as presentList and
            // presentMap add them.
            if (explorePageFragments.size() > 1) {
                ((ExploreListFragment) explorePageFragments.get(0)).removeListener();
                ((ExploreMapFragment) explorePageFragments.get(1)).removeListener();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters: the list is added first so it sits at index 0, and presentMap creates
        // mFilterData, which is read further down in this method.
        presentList();
        presentMap();
        filtersViewContainer = view.findViewById(R.id.home_filter_container);
        // The chip row stays hidden until applyFilter slides it into view.
        filtersViewContainer.setVisibility(View.GONE);

        mSearchView = view.findViewById(R.id.home_search);
        mSearchView.getClearButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.clearText();
            }
        });

        mSearchView.setQuerySubmitListener(this);
        View filterButton = view.findViewById(R.id.home_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is opened only when none exists or the previous one is no longer
                // visible.
                if (filterDialogFragment == null || !filterDialogFragment.isVisible()) {
                    FragmentManager fm = getChildFragmentManager();
                    AdTypeListenerFragment listAdFragment = (AdTypeListenerFragment) getChildFragmentManager().getFragments()
                            .get(0);
                    AdTypeListenerFragment mapAdFragment = (AdTypeListenerFragment) getChildFragmentManager().getFragments()
                            .get(1);
                    // The dialog opens on the ad type of whichever child is on screen; a hidden
                    // map means the list is the one showing.
                    if (mapAdFragment.isHidden()) {
                        filterDialogFragment = FilterDialogFragment.newInstance(listAdFragment.getCurrentAdType());
                    } else {
                        filterDialogFragment = FilterDialogFragment.newInstance(mapAdFragment.getCurrentAdType());
                    }
                    filterDialogFragment.setFilterCallback(ExploreFragment.this);
                    filterDialogFragment.show(fm, FilterDialogFragment.class.getName());
                }
            }
        });

        // Setup recyclerView to show the filters
        RecyclerView filterRecycler = view.findViewById(R.id.home_filter_recycler);
        // The chips scroll horizontally in a single row.
        filterRecycler.setLayoutManager(new LinearLayoutManagerFix(getContext(), LinearLayoutManagerFix.HORIZONTAL, false));
        mRecyclerAdapterFilter = new FilterListRecyclerAdapter();
        mRecyclerAdapterFilter.setFilterClickListener(this);
        filterRecycler.addItemDecoration(new DividerItemDecoration(filterRecycler.getContext(), DividerItemDecoration.VERTICAL));

        filterRecycler.setAdapter(mRecyclerAdapterFilter);
        // Restores the previous query into the search box from the shared filter, which presentMap
        // has made non-null by this point.
        if (!mFilterData.text.isEmpty()) {
            mSearchView.setQuery(mFilterData.text);
        }
        // The chip list is rebuilt from the shared filter, so chips survive view recreation as
        // long as mFilterData is kept.
        createFilterViewFromFilterData(mFilterData);
        refreshFilterList();
    }

    /**
     * Replaces the adapter's contents with the current filtersView, so any edit to that list must
     * be followed by this call to appear on screen.
     */
    private void refreshFilterList() {
        mRecyclerAdapterFilter.clear();
        mRecyclerAdapterFilter.addItems(filtersView);
    }

    public VelvetorSearchView getFilterTextSearch() {
        return mSearchView;
    }

    /**
     * Swaps the visible child in one transaction. The map is taken to be the last child fragment
     * and the list the one before it. If the map is hidden, it is shown and the list hidden;
     * otherwise the reverse. displayingFragment is updated to whichever one is shown.
     */
    public void toggleFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        List<Fragment> fragments = fragmentManager.getFragments();

        ExploreMapFragment mapPage = (ExploreMapFragment) fragments.get(fragments.size() - 1);
        ExploreListFragment listPage = (ExploreListFragment) fragments.get(fragments.size() - 2);
        if (mapPage.isHidden()) {
            listPage.toggleVisibility(false);
            transaction.show(mapPage);
            displayingFragment = mapPage;
            transaction.hide(listPage);
        } else {
            listPage.toggleVisibility(true);
            transaction.show(listPage);
            displayingFragment = listPage;
            transaction.hide(mapPage);
        }
        transaction.commit();
    }

    public Fragment getDisplayingFragment() {
        return displayingFragment;
    }

    /**
     * Reuses the cached list instance and does nothing if it is already added. The list is added
     * hidden, so the map, added next, is what shows first.
     */
    private void presentList() {
        FragmentManager fm = getChildFragmentManager();

        if (listFragment == null) listFragment = ExploreListFragment.newInstance();
        if (listFragment.isAdded()) return;
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.home_container, listFragment, ExploreListFragment.class.getName());
        ft.hide(listFragment);
        ft.commit();
    }

    /**
     * Creates the shared filter with default values the first time only, then adds the map
     * fragment.
     */
    private void presentMap() {
        if (mFilterData == null) {
            mFilterData = new XTFilter();
            mFilterData.setDefault();
        }
        VelvetorLocationManager.getInstance().getLastKnownLocation();
        initMapFragment();
    }

    /**
     * The map is created once, with the location manager's last known location at that moment, and
     * added visible. Unlike the list, it is not hidden, which is why displayingFragment starts as
     * the map.
     */
    private void initMapFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (mapFragment == null) {
            mapFragment = ExploreMapFragment.newInstance(VelvetorLocationManager.getInstance().getLastKnownLocation());
        }
        if (mapFragment.isAdded()) return;

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.home_container, mapFragment, ExploreMapFragment.class.getName());
        ft.commit();

        displayingFragment = mapFragment;
    }

    /**
     * The list fragment receives connection status updates only while it is the displayed child;
     * when the map is shown, or nothing has been displayed yet, it is unregistered.
     */
    public void handleConnectionStatusListener() {
        if (getDisplayingFragment() != null && getDisplayingFragment() != mapFragment) {
            ConnectionUtils.getInstance().addConnectionStatusListener(listFragment);
        } else
            ConnectionUtils.getInstance().removeConnectionStatusListener(listFragment);
    }

    @Override
    public void onQuerySubmit(String query) {
        onSearchViewClick(query);
        hideKeyboard();
    }

    /**
     * When the fragment is detached, the client's last displayed activity stands in for the input
     * method service. The keyboard is dismissed through the focused view's window token, and the
     * search view loses focus so it does not reopen.
     */
    private void hideKeyboard() {
        Activity activity;
        if (getActivity() == null)
            activity = Client.getInstance().getLastActivityDisplayed();
        else
            activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            if (activity.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mSearchView.clearFocus();
    }

    /**
     * Writes the query into the shared filter, replaces the text chip, and applies the filter.
     * Only the last text chip found in the loop is removed. applyFilter then rebuilds filtersView
     * from mFilterData, so the text chip shown afterwards carries the text label prefix. Listeners
     * get onApplyFilter from applyFilter, and then onDeleteFilterTags from the loop at the end.
     */
    private void onSearchViewClick(String query) {
        mFilterData.text = query;

        // update
        XTFilterView oldFilterView = null;
        for (XTFilterView filterView : filtersView) {
            if (filterView.filterElement == XTFilterView.FilterElement.textSearch) {
                oldFilterView = filterView;
            }
        }

        if (oldFilterView != null) {
            filtersView.remove(oldFilterView);
        }

        // add
        filtersView.add(new XTFilterView(query, XTFilterView.FilterElement.textSearch, XTFilterView.FilterSpec.text));
        refreshFilterList();
        applyFilter(mFilterData);

        for (OnFilterHasSetListener listener : listeners) {
            listener.onDeleteFilterTags();
        }
    }

    /**
     * Builds one chip per active filter field in a fixed order: seller type, condition, category,
     * offer type, location, text, sort order, hide my ads, delivery methods, price range and fixed
     * price. createFilterDataFromFilterViews reverses this mapping.
     */
    protected void createFilterViewFromFilterData(XTFilter filterData) {

        filtersView = new ArrayList<>();
        // A seller chip appears only when exactly one of private or store is set; both or neither
        // produces no chip.
        if (filterData.isPrivate && !filterData.isStore) {
            filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.filter_item_sellerType) + ": " +
                    getContext().getResources().getString(R.string.private_str), XTFilterView.FilterElement.showFrom, XTFilterView.FilterSpec.onlyPrivate));
        }

        if (!filterData.isPrivate && filterData.isStore) {
            filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.filter_item_sellerType) + ": " +
                    getContext().getResources().getString(R.string.store_str), XTFilterView.FilterElement.showFrom, XTFilterView.FilterSpec.onlyStore));
        }

        // Condition follows the same rule: a chip only when exactly one of new or used is set.
        if (filterData.isNew && !filterData.isUsed) {
            filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.filter_item_condition) + ": " +
                    getContext().getResources().getString(R.string.new_str), XTFilterView.FilterElement.condition, XTFilterView.FilterSpec.onlyNew));
        }

        if (!filterData.isNew && filterData.isUsed) {
            filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.filter_item_condition) + ": " +
                    getContext().getResources().getString(R.string.used_str), XTFilterView.FilterElement.condition, XTFilterView.FilterSpec.onlyUsed));
        }
        // The chip keeps the category list itself, so removing the chip and rebuilding the filter
        // restores the categories from it.
        if (filterData.categories.size() > 0) {
            filtersView.add(new XTFilterView(filterData.getChipStringFromPickerInterfaceList(VelveTorApplication.getAppContext().getResources(), filterData.categories, R.string.filter_item_category),
                    filterData.categories, XTFilterView.ListType.category, XTFilterView.FilterSpec.category));
        }


        // An offer type id other than the two handled values produces no chip.
        if (filterData.offertType != null) {
            // "1" is barter, "2" is rent
            switch (filterData.offertType.getId()) {
                case "1":
                    filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.filter_item_adType) + ": " +
                            getContext().getResources().getString(R.string.only_barters), XTFilterView.FilterElement.sellMode, XTFilterView.FilterSpec.onlyBarter));
                    break;
                case "2":
                    filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.filter_item_adType) + ": " +
                            getContext().getResources().getString(R.string.only_rents), XTFilterView.FilterElement.sellMode, XTFilterView.FilterSpec.onlyRent));
                    break;
                default:
                    break;
            }
        }

        // location
        if (filterData.location != null) {
            String locationText = filterData.locationText;
            // Only the visible label is shortened: a 25-character place name shows its first 20
            // characters plus "...", 23 in all. The full text is still passed into the chip so it
            // can be restored into the filter.
            if (locationText.length() > 20) {
                locationText = locationText.substring(0, 20) + "...";
            }
            filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.filters_fixed_location_title) + ": " +
                    locationText, filterData.locationText, filterData.location, XTFilterView.FilterSpec.location));
        }

        // Adding at index size() appends, so the text chip lands after the location chip and
        // before the sort chip.
        if (filterData.text != null && filterData.text.length() > 0) {
            filtersView.add(filtersView.size(), new XTFilterView(getContext().getResources().getString(R.string.filter_item_text) + ": " +
                    filterData.text, XTFilterView.FilterElement.textSearch, XTFilterView.FilterSpec.text));
        }

        // Any sort value not matched below adds no chip.
        if (filterData.orderBy != null) {
            switch (filterData.orderBy) {
                case DATE:
                    filtersView.add(new XTFilterView(VelveTorApplication.getAppContext().getResources().getString(R.string.filter_item_sort_by_date),
                            XTFilterView.FilterElement.sortBy, XTFilterView.FilterSpec.sortByDate));
                    break;
                case LOW_TO_HIGH:
                    filtersView.add(new XTFilterView(VelveTorApplication.getAppContext().getResources().getString(R.string.filter_item_sort_by_price_asc),
                            XTFilterView.FilterElement.sortBy, XTFilterView.FilterSpec.sortPriceAsc));
                    break;
                case HIGH_TO_LOW:
                    filtersView.add(new XTFilterView(VelveTorApplication.getAppContext().getResources().getString(R.string.filter_item_sort_by_price_desc),
                            XTFilterView.FilterElement.sortBy, XTFilterView.FilterSpec.sortPriceDesc));
                    break;
            }
        }

        if (filterData.hideMyAds == true) {
            filtersView.add(new XTFilterView(getContext().getResources().getString(R.string.hide_my_ads),
                    XTFilterView.FilterElement.onlyMyAds, XTFilterView.FilterSpec.onlyMyAds));
        }

        if (filterData.deliveryMethods.size() > 0) {

            filtersView.add(new XTFilterView(filterData.getChipStringFromPickerInterfaceList(VelveTorApplication.getAppContext().getResources(),
                    filterData.deliveryMethods, R.string.delivery_method_label),
                    filterData.deliveryMethods, XTFilterView.ListType.deliveryMethod, XTFilterView.FilterSpec.deliveryMethods));
        }

        // A price chip is added only when the filter can produce a label string for its range.
        if (filterData.priceRange.size() > 0) {
            String chipValue = filterData.getChipStringFromPriceRange(VelveTorApplication.getAppContext().getResources());
            if (chipValue != null) {
                filtersView.add(new XTFilterView(filterData.priceRange, chipValue, XTFilterView.FilterSpec.priceRange));
            }
        }

        if (filterData.isFixedPrice == true) {
            filtersView.add(new XTFilterView(VelveTorApplication.getAppContext().getResources().getString(R.string.only_buy_now),
                    XTFilterView.FilterElement.onlyfixedPrice, XTFilterView.FilterSpec.onlyFixedPrice));
        }

        areFiltersChanged = true;
    }

    /**
     * Rebuilds the shared filter from the remaining chips. It first resets everything with
     * setDefault, then sets each field that still has a chip. A field whose chip was removed is
     * therefore left at whatever setDefault assigns.
     */
    protected void createFilterDataFromFilterViews() {
        mFilterData.setDefault();
        for (XTFilterView filterView : filtersView) {
            switch (filterView.filterElement) {
                case sortBy:
                    switch (filterView.key) {
                        case sortByDate:
                            mFilterData.orderBy = XTFilter.SortType.DATE;
                            break;
                        case sortPriceAsc:
                            mFilterData.orderBy = XTFilter.SortType.LOW_TO_HIGH;
                            break;
                        case sortPriceDesc:
                            mFilterData.orderBy = XTFilter.SortType.HIGH_TO_LOW;
                            break;
                    }
                    break;
                case textSearch:
                    filterView.text.replace(getContext().getResources().getString(R.string.filter_item_text) + ": ", "");
                    // Strips the text label and colon prefix, so a chip reading label plus ":
                    // shoes" becomes the query "shoes".
                    mFilterData.text = filterView.text.replace(getContext().getResources().getString(R.string.filter_item_text) + ": ", "");
                    break;
                case category:
                    mFilterData.categories = filterView.categoriesFilter;
                    break;
                case location:
                    mFilterData.location = filterView.location;
                    mFilterData.locationText = filterView.completeTextLocation;
                    break;
                case showFrom:
                    filterView.text.replace(getContext().getResources().getString(R.string.filter_item_sellerType) + ": ", "");
                    // A store chip sets store only and a private chip sets private only, mirroring
                    // the exactly-one rule used when the chips are built.
                    if (filterView.hasKey(XTFilterView.FilterSpec.onlyStore)) {
                        mFilterData.isPrivate = false;
                        mFilterData.isStore = true;
                    }

                    if (filterView.hasKey(XTFilterView.FilterSpec.onlyPrivate)) {
                        mFilterData.isPrivate = true;
                        mFilterData.isStore = false;
                    }
                    break;
                case condition:
                    filterView.text.replace(getContext().getResources().getString(R.string.filter_item_condition) + ": ", "");
                    if (filterView.hasKey(XTFilterView.FilterSpec.onlyNew)) {
                        mFilterData.isUsed = false;
                        mFilterData.isNew = true;
                    }

                    if (filterView.hasKey(XTFilterView.FilterSpec.onlyUsed)) {
                        mFilterData.isUsed = true;
                        mFilterData.isNew = false;
                    }
                    break;
                case sellMode:
                    filterView.text.replace(getContext().getResources().getString(R.string.filter_item_adType) + ": ", "");
                    if (filterView.hasKey(XTFilterView.FilterSpec.onlyBarter)) {
                        // The ids 1 and 2 match the ids that createFilterViewFromFilterData reads
                        // back to choose the barter or rent chip.
                        mFilterData.offertType = new OffertType(1L, getContext().getResources().getString(R.string.barter));
                    }

                    if (filterView.hasKey(XTFilterView.FilterSpec.onlyRent)) {
                        mFilterData.offertType = new OffertType(2L, getContext().getResources().getString(R.string.rent));
                    }
                    break;
                case onlyMyAds:
                    mFilterData.hideMyAds = true;
                    break;
                case deliveryMethods:
                    mFilterData.deliveryMethods = filterView.deliveryMethodsFilter;
                    break;
                case onlyfixedPrice:
                    mFilterData.isFixedPrice = true;
                    break;
                // Copies the entries at indexes 0 and 1 of the chip's range, so that list must
                // hold at least two entries.
                case priceRange:
                    mFilterData.priceRange.add(filterView.priceRange.get(0));
                    mFilterData.priceRange.add(filterView.priceRange.get(1));
                    break;
            }
        }
    }

    @Override
    public void applyFilter(XTFilter filterData) {
        hideKeyboard();
        mFilterData = filterData;
        mFilterData.setAdType(currentExploreAdType);
        // Keeps the search box in step when the applied filter carries text; empty text leaves the
        // box as it is.
        if (!mFilterData.text.isEmpty()) {
            mSearchView.setQuery(mFilterData.text);
        }

        if (!XTFilter.isFilterWithDefaultValues(filterData)) {
            AnalyticsLogger.INSTANCE.logEvent(true, true, "xt_explore_search", mFilterData);
        }

        // The slide-down runs only when the row is currently gone, so repeated applies do not
        // re-animate an already visible row.
        if (filtersViewContainer.getVisibility() == View.GONE) {
            Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_filters);

            slideDownAnimation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Visibility is switched on at the start of the animation so the row
                            // is drawn while it slides in, not after.
                            filtersViewContainer.setVisibility(View.VISIBLE);

                            Drawable drawable = ResourcesCompat.getDrawable(
                                    VelveTorApplication.getAppContext().getResources(),
                                    R.drawable.toolbar_gradient,
                                    VelveTorApplication.getAppContext().getTheme());

                            filtersViewContainer.setBackground(drawable);

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    }
            );

            filtersViewContainer.startAnimation(slideDownAnimation);
        }

        createFilterViewFromFilterData(filterData);
        refreshFilterList();

        for (OnFilterHasSetListener listener : listeners) {
            listener.onApplyFilter(filterData.location);
        }
    }

    @Override
    public void onClickFilterDeleteAll() {

        filtersView.clear();
        mRecyclerAdapterFilter.clear();
        mRecyclerAdapterFilter.addItems(filtersView);
        mFilterData.setDefault();
        mSearchView.clearText();
        for (OnFilterHasSetListener listener : listeners) {
            listener.onDeleteFilterTags();
        }
        Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_filters);

        filtersViewContainer.startAnimation(slideDownAnimation);

        filtersViewContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClickFilterTag(int position, XTFilterView item, int totalCountFilters) {

        if (totalCountFilters == 2) {
            onClickFilterDeleteAll();
        } else {
            filtersView.remove(position);

            mRecyclerAdapterFilter.clear();
            mRecyclerAdapterFilter.addItems(filtersView);
            createFilterDataFromFilterViews();

            for (OnFilterHasSetListener listener : listeners) {
                listener.onDeleteFilterTags();
            }
        }
    }

    /**
     * Widens the filter: both conditions allowed, no offer type, and no categories or delivery
     * methods. It is then re-applied, so the rebuilt chip row drops those chips while the other
     * fields stay as they were.
     */
    public void adjustFilters() {
        mFilterData.isNew = true;
        mFilterData.isUsed = true;
        mFilterData.offertType = null;
        mFilterData.categories.clear();
        mFilterData.deliveryMethods.clear();
        applyFilter(mFilterData);
    }

    /**
     * Runs only when Explore is the activity's active, attached fragment and its last child is the
     * list or the map. The posted task runs on AsyncTask's executor, waits until the activity
     * stops reporting that loading is added, then passes six anchor views with their tooltip texts
     * to Coach under the Explore tutorial.
     */
    public void showTutorial(MainActivity mainActivity) {

        if (!(mainActivity.active instanceof ExploreFragment)) return;
        if (!mainActivity.active.isAdded()) return;

        List<Fragment> explorePageFragments = mainActivity.active.getChildFragmentManager().getFragments();
        if (explorePageFragments.isEmpty()) return;

        if (((explorePageFragments.get(explorePageFragments.size() - 1) instanceof ExploreListFragment) || explorePageFragments.get(explorePageFragments.size() - 1) instanceof ExploreMapFragment)) {

            View adTypeSwitchView = mainActivity.findViewById(R.id.adtype_switch);

            BottomNavigationView navigation = mainActivity.findViewById(R.id.main_navigation);
            // The bottom navigation's first child holds the five item views, read here by position
            // 0 to 4.
            View view_btn_explore = ((ViewGroup) navigation.getChildAt(0)).getChildAt(0);
            View view_btn_showcase = ((ViewGroup) navigation.getChildAt(0)).getChildAt(1);
            View view_btn_sell = ((ViewGroup) navigation.getChildAt(0)).getChildAt(2);
            View view_btn_activity = ((ViewGroup) navigation.getChildAt(0)).getChildAt(3);
            View view_btn_profile = ((ViewGroup) navigation.getChildAt(0)).getChildAt(4);

            // 1:explore, 2:showcase,  3:sell, 4:activity, 5:profile

            adTypeSwitchView.post(() -> AsyncTask.execute(() -> {
                        // wait until the main activity has finished loading
                        while (mainActivity.isLoadingAdded()) ;

                        // The order of entries in this list is the order in which the anchors and
                        // texts reach Coach.
                        List<Triple<View, Coach.TextPosition, String>> tutorialToBeShown = new ArrayList<>();
                        tutorialToBeShown.add(new Triple<>(adTypeSwitchView, Coach.TextPosition.BELOW, VelveTorApplication.getAppContext().getString(R.string.tooltip_adtype_switch)));
                        tutorialToBeShown.add(new Triple<>(view_btn_explore, Coach.TextPosition.ABOVE, VelveTorApplication.getAppContext().getString(R.string.tooltip_explore_item)));
                        tutorialToBeShown.add(new Triple<>(view_btn_showcase, Coach.TextPosition.ABOVE, VelveTorApplication.getAppContext().getString(R.string.tooltip_showcase_item)));
                        tutorialToBeShown.add(new Triple<>(view_btn_sell, Coach.TextPosition.ABOVE, VelveTorApplication.getAppContext().getString(R.string.tooltip_sell_item)));
                        tutorialToBeShown.add(new Triple<>(view_btn_activity, Coach.TextPosition.ABOVE, VelveTorApplication.getAppContext().getString(R.string.tooltip_activity_item)));
                        tutorialToBeShown.add(new Triple<>(view_btn_profile, Coach.TextPosition.ABOVE, VelveTorApplication.getAppContext().getString(R.string.tooltip_profile_item)));

                        Coach.INSTANCE.showTutorials(mainActivity, Tutorial.EXPLORE, tutorialToBeShown, null, null);
                    }
            ));
        }

    }

    /**
     * onApplyFilter receives the applied filter's location, which may be null. onDeleteFilterTags
     * is called after a search submit, a single chip removal or a clear-all.
     */
    public interface OnFilterHasSetListener {
        void onApplyFilter(Location location);
        void onDeleteFilterTags();
    }
}
