/*
 * Lists venues near the last known location in a swipe-to-refresh recycler. onViewCreated builds
 * the recycler and XTVenueRecyclerAdapter. onActivityCreated then gets VenueViewModel and hands
 * every PagedList it emits to the adapter, with the activity's VENUES loading state running until
 * each delivery. A swipe calls refresh(), and the new list arrives through the same observer.
 */
package com.nordabex.velvetor.location.foursquare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;

public class VenueListFragment extends Fragment implements BaseRecyclerAdapterCallback<XTVenue> {

    private VelvetorLoadingRecyclerView mRecyclerView;
    private XTVenueRecyclerAdapter mRecyclerAdapter;
    private VenueViewModel venueViewModel;

    /**
     * The arguments bundle is empty, and the fragment reads no arguments.
     */
    public static VenueListFragment newInstance() {
        VenueListFragment fragment = new VenueListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loading starts before the list is observed, and the observer stops it after each list is
        // handed to the adapter.
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity) requireActivity()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.VENUES);

        // onViewCreated has already run, so the recycler and adapter exist before the observer
        // below can fire.
        venueViewModel = ViewModelProviders.of(this).get(VenueViewModel.class);
        // Runs on every onActivityCreated and rebuilds the list from the current last known
        // location, even when the ViewModel was retained.
        venueViewModel.init();
        // Bound to the view lifecycle, so delivery stops with the view and a recreated view gets
        // only one observer.
        venueViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<PagedList<XTVenue>>() {
            @Override
            public void onChanged(PagedList<XTVenue> items) {
                // Hides the swipe spinner once the list requested by refresh() arrives.
                if (mRecyclerView.isRefreshing())
                    mRecyclerView.setRefreshing(false);

                mRecyclerAdapter.addItems(items);

                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.VENUES);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes all menu items so this screen shows none; only the toolbar title is set.
        menu.clear();
        ((MainActivity) requireActivity()).toolbarHandler.setTitle(getString(R.string.vc_title_checkin));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.venue_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.venue_recycler);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
        mRecyclerAdapter = new XTVenueRecyclerAdapter();
        DividerItemDecoration divider = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    /**
     * Row taps are handled in XTVenueRecyclerAdapter through its static VenueClickListener, not
     * through this callback.
     */
    @Override
    public void onClickItem(int position, XTVenue item, View v) {

    }

    @Override
    public void onClickInnerViewItem(int position, XTVenue item, View v) {

    }

    /**
     * Called on swipe; venueViewModel must already have been set in onActivityCreated.
     */
    public void refresh() {
        venueViewModel.refresh();
    }

}
