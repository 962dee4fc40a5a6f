/*
 * Shows the explore screen's search results as a paged list that can be refreshed by swiping. The
 * list follows the parent ExploreFragment's filters, its ad type and the connection state.
 * onCreate connects the view model and its observer, and onViewCreated sets up the recycler view
 * and its first adapter. refresh swaps in a new adapter and reloads, using the stored ad type and
 * the shared static filter data. The static fields on ExploreFragment (mFilterData,
 * currentExploreAdType, isExploreFragmentOnScreen) carry state back and forth between this list
 * and its parent.
 */
package com.nordabex.velvetor.ui.home;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.model.datasource.HomeDataSource;
import com.nordabex.velvetor.model.viewmodel.AdHomeListViewModel;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.list.SearchListRecyclerAdapter;
import com.nordabex.velvetor.utils.FragmentsUtils;

public class ExploreListFragment extends AdTypeListenerFragment implements BaseRecyclerAdapterCallback<XTSearchList>,
        FinishedLoadingCallback, ConnectionUtils.OnConnectionStatusListener, ExploreFragment.OnFilterHasSetListener {

    private VelvetorLoadingRecyclerView mRecyclerView;
    private SearchListRecyclerAdapter mRecyclerAdapter;
    private ExploreFragment exploreFragment;
    private AdHomeListViewModel homeAdViewModel;
    /**
     * The ad type this list last loaded, read once when the fragment is constructed.
     * onCreateOptionsMenu compares it with ExploreFragment.currentExploreAdType to decide whether
     * to switch type and reload.
     */
    private int currentListAdType = getCurrentAdType().toInt();

    /**
     * The arguments bundle is empty; all state comes from the parent fragment and the static
     * fields instead.
     */
    public static ExploreListFragment newInstance() {
        ExploreListFragment fragment = new ExploreListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Removed again in onPause. After that, only toggleVisibility or the parent adds it back.
        ConnectionUtils.getInstance().addConnectionStatusListener(this);

        // A null parent skips the filter listener here, and onResume and onStop then skip adding
        // and removing it too.
        exploreFragment = (ExploreFragment) getParentFragment();
        if (exploreFragment != null) {
            exploreFragment.addOnFilterHasSetListener(this);
        }

        AdType current = getCurrentAdType();
        homeAdViewModel = ViewModelProviders.of(this).get(AdHomeListViewModel.class);
        homeAdViewModel.init(current, ExploreFragment.mFilterData);
        // Points HomeDataSource's listener at this fragment so the finished-loading callbacks
        // reach it. refresh sets it again before each reload.
        HomeDataSource.setListener(this);

        homeAdViewModel.getItems().observe(this, new Observer<PagedList<XTSearchList>>() {
            @Override
            public void onChanged(@Nullable PagedList<XTSearchList> xtSearchLists) {
                // Each new paged list stops the swipe spinner and puts the list back to full
                // opacity before the adapter receives the items.
                if (mRecyclerView.isRefreshing()) {
                    mRecyclerView.setRefreshing(false);
                }
                mRecyclerView.getListView().setAlpha(1);
                mRecyclerAdapter.addItems(xtSearchLists);
            }
        });
    }

    public void toggleVisibility(boolean isVisible) {
        if (isVisible) {
            ConnectionUtils.getInstance().addConnectionStatusListener(this);
        } else {
            ConnectionUtils.getInstance().removeConnectionStatusListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (exploreFragment != null) {
            addListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (exploreFragment != null) {
            removeListener();
        }
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // && binds tighter than ||, so this reads: empty, or exactly one item whose view type is
        // the user view type. For example, an adapter holding only that single user row still
        // counts as having no results.
        if (mRecyclerView.getAdapter().getItemCount() == 0 || mRecyclerView.getAdapter().getItemCount() == 1
                && mRecyclerView.getAdapter().getItemViewType(0) == mRecyclerAdapter.getUserViewType()) {
            // Falls back to the application context when the fragment is detached, so the handler
            // and the resources below can still be reached.
            final Context context;
            if (getContext() == null) {
                context = VelveTorApplication.getAppContext();
            } else {
                context = getContext();
            }
            // The no-result view is shown by posting to the context's main looper.
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(() -> {
                if (context.getResources() != null) {
                    mRecyclerView.enableNoResult(context.getResources().getString(R.string.no_results_explore), R.drawable.ic_search_no_result);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the existing items before inflating, so this fragment's menu stands alone.
        menu.clear();
        inflater.inflate(R.menu.menu_home_map, menu);

        // Set when coming back to the explore screen. The flag is cleared here so this block runs
        // only once per return. The list reloads only if the shared ad type differs from the
        // current one.
        if (ExploreFragment.isExploreFragmentOnScreen) {
            ExploreFragment.isExploreFragmentOnScreen = false;
            mRecyclerView.forceGoneNoResult();
            if (ExploreFragment.currentExploreAdType != getCurrentAdType().toInt()) {
                refresh();
            }
        }

        // Example: the list last loaded type 1 and the shared type is now 2. The activity's
        // switcher is moved to 2, currentListAdType becomes 2, and refresh reloads the list.
        if (ExploreFragment.currentExploreAdType != currentListAdType) {
            ((MainActivity)getActivity()).getAdTypeSwitchContentManager().manualChangeToAdType(ExploreFragment.currentExploreAdType);
            currentListAdType = ExploreFragment.currentExploreAdType;
            refresh();
        }
    }

    protected void addListener() {
        exploreFragment.addOnFilterHasSetListener(this);
    }

    protected void removeListener() {
        exploreFragment.removeOnFilterHasSetListener(this);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The map action asks the parent to toggle between the list and the map. The event is
        // still passed on to super.
        if (id == R.id.action_home_map) {
            exploreFragment.toggleFragment();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Invalidating the menu makes onCreateOptionsMenu run, which is where the ad type checks
        // above happen.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When this fragment becomes the last one, the parent re-handles its connection listener.
        // The lambda returns null because the Kotlin callback expects Unit. The registration is
        // removed in onDestroyView.
        FragmentsUtils.Companion.registerOnFragmentIsLast(this, 1, isLast -> {
            if (isLast) exploreFragment.handleConnectionStatusListener();
            return null;
        } );
        mRecyclerView = view.findViewById(R.id.home_list_recycler);
        mRecyclerView.setScrollCapabilitiesListener();
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mRecyclerView.setLayoutManager(new VelvetorLinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        // The divider drawable is taken from the application context's resources and theme rather
        // than the fragment's.
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(
                VelveTorApplication.getAppContext().getResources(),
                R.drawable.divider_item,
                VelveTorApplication.getAppContext().getTheme()
        ));
        createList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentsUtils.Companion.deregisterOnFragmentIsLast(this);
    }

    /**
     * A new adapter throws away the pages already shown. The reload uses currentListAdType, not
     * getCurrentAdType, and HomeDataSource is pointed at this fragment again first.
     */
    public void refresh() {
        mRecyclerAdapter = new SearchListRecyclerAdapter(getActivity());
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.forceGoneNoResult();
        HomeDataSource.setListener(this);
        homeAdViewModel.refresh(AdType.fromId(currentListAdType), ExploreFragment.mFilterData);
    }

    @Override
    public void onAdTypeChanged(AdType adType) {
        // While the map is showing, the list only records the type and does not reload.
        if (exploreFragment.getDisplayingFragment() instanceof ExploreMapFragment) {
            currentListAdType = adType.toInt();
            return;
        }
        if (exploreFragment.getDisplayingFragment() instanceof ExploreListFragment) {
            // While the list is showing, the type is published to the shared static field. Filters
            // are adjusted only on a real change, but the view model reloads even when the type is
            // the same.
            ExploreFragment.currentExploreAdType = adType.toInt();
            if (currentListAdType != adType.toInt()) {
                currentListAdType = adType.toInt();
                exploreFragment.adjustFilters();
                mRecyclerView.forceGoneNoResult();
            }
            homeAdViewModel.refresh(adType, ExploreFragment.mFilterData);
        }
    }

    @Override
    public void onFinishLoadingWithError() {
    }

    @Override
    public void onClickInnerViewItem(int position, XTSearchList item, View v) {
    }

    @Override
    public void onClickItem(int position, XTSearchList item, View v) {
        // Reuses a detail fragment already tagged with the class name in the child manager.
        // Otherwise it builds one from the item's first ad, so item.ads must not be empty.
        AdDetailFragment detailFragment = (AdDetailFragment)
                getChildFragmentManager().findFragmentByTag(AdDetailFragment.class.getName());
        if (null == detailFragment) {
            detailFragment = AdDetailFragment.newInstance(item.ads.get(0).getId(), item.ads.get(0).getDistanceAsString());
        }
        ((MainActivity) getActivity()).pushFragment(detailFragment);
    }

    /**
     * Sets up an adapter like refresh does, but does not reset the data source listener or trigger
     * a load.
     */
    private void createList() {
        mRecyclerAdapter = new SearchListRecyclerAdapter(getActivity());
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectionUtils.getInstance().removeConnectionStatusListener(this);
    }

    @Override
    public void connectionUp() {
        mRecyclerView.forceGoneNoResult();
        // On reconnect the list reloads only once a view model with a data source exists, meaning
        // a load has already been set up.
        if ((mRecyclerAdapter != null)
                && (homeAdViewModel != null)
                && homeAdViewModel.hasDataSource()) {
            refresh();
        }
    }

    @Override
    public void connectionDown() {
        //do nothing
    }

    @Override
    public void onDeleteFilterTags() {
        // After the tags are removed, the parent reapplies the shared filter data.
        mRecyclerView.forceGoneNoResult();
        exploreFragment.applyFilter(ExploreFragment.mFilterData);
    }

    @Override
    public void onApplyFilter(Location SearchedLocation) {
        // Resets the adapter, then reloads with getCurrentAdType and the shared filter data.
        mRecyclerView.forceGoneNoResult();
        createList();
        homeAdViewModel.refresh(getCurrentAdType(), ExploreFragment.mFilterData);
    }

    /**
     * Public entry point that performs a full refresh.
     */
    public void initList() {
        refresh();
    }
}
