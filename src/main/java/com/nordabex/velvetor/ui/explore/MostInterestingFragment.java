/*
 * Shows a pull-to-refresh list of ads from a paged source for the ad type currently selected.
 * onCreateView inflates the layout. onViewCreated then builds the list: a diffing adapter whose
 * change notifications go back to the recycler's adapter. The fragment lifecycle runs
 * onActivityCreated after onViewCreated, so the view model's PagedList observer can assume the
 * recycler and adapter exist. A swipe refresh and an ad-type change from ShowcaseFragment both end
 * in refresh(), which asks the view model to reload. The type kept in a static field is shared by
 * every instance.
 */
package com.nordabex.velvetor.ui.explore;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.AdTypeSwitchContentManager;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.datasource.ShowcaseAreaDataSource;
import com.nordabex.velvetor.model.viewmodel.ShowcaseAdViewModel;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

/**
 * Takes item clicks from the adapter, ad-type changes from ShowcaseFragment's static listener
 * collection, and loading results from the data sources; the three loading callbacks do nothing.
 */
public class MostInterestingFragment extends Fragment implements BaseRecyclerAdapterCallback<XTAd>, ShowcaseFragment.NotifyAdTypeChanges, FinishedLoadingCallback {
    private VelvetorLoadingRecyclerView mRecyclerView;
    private MostInterestingRecyclerAdapter mRecyclerAdapter;
    private ShowcaseAdViewModel mViewModel;
    /**
     * Static, so every instance reads and writes the same type; a swipe refresh reloads whichever
     * type was set last by any instance.
     */
    private static AdType mAdType;
    /**
     * Layout-manager state captured just before each new list is submitted; it stays set and is
     * reapplied on every insertion until the next list replaces it.
     */
    private Parcelable recyclerState;

    public static MostInterestingFragment newInstance() {
        MostInterestingFragment fragment = new MostInterestingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment, so it survives configuration changes while
        // the fragment instance does.
        mViewModel = ViewModelProviders.of(this).get(ShowcaseAdViewModel.class);

        // Starts with the globally selected type, overwriting whatever another instance stored.
        mAdType = AdType.fromId(AdTypeSwitchContentManager.getCurrentAdTypeInt());

        // Loading results from this data source are delivered to this fragment.
        ShowcaseAreaDataSource.setListener(this);
        mViewModel.init(null, mAdType, true, "");
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and
        // is attached again when a new view is created.
        mViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<PagedList<XTAd>>() {
            @Override
            public void onChanged(@Nullable PagedList<XTAd> itemOnChange) {
                // Stops the swipe spinner whenever data arrives, whether or not the load came from
                // a swipe.
                if (mRecyclerView.isRefreshing()) {
                    mRecyclerView.setRefreshing(false);
                }

                // Remember the scroll position so it can be restored once the new items are inserted
                recyclerState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                mRecyclerView.getListView().setAlpha(1f);
                mRecyclerAdapter.addItems(itemOnChange);
            }
        });

        // Registers only when the shared collection exists and doesn't already hold this fragment;
        // if the collection is null, this fragment gets no type changes.
        if (ShowcaseFragment.notifyAdTypeChanges != null && !ShowcaseFragment.notifyAdTypeChanges.contains(this)) {
            ShowcaseFragment.addNotifyAdTypeChangesListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.most_interesting_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.most_interesting_recycler);
        // A swipe reloads with the static type, which onAdTypeChanges may have changed since
        // creation.
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(mAdType);
            }
        });
        LinearLayoutManagerFix layoutManager = new LinearLayoutManagerFix(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // Items are matched by id. Contents are compared with equals, so an ad whose id stays the
        // same but whose other fields were edited is rebound by the differ.
        AsyncDifferConfig<XTAd> config = new AsyncDifferConfig.Builder<>(new DiffUtil.ItemCallback<XTAd>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTAd oldItem, @NonNull XTAd newItem) {
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTAd oldItem, @NonNull XTAd newItem) {
                return oldItem.equals(newItem);
            }
        }).build();

        // getAdapter() here returns mRecyclerAdapter once it is set below, so the differ's results
        // reach the same adapter that reads items from it.
        AsyncPagedListDiffer<XTAd> differ = new AsyncPagedListDiffer<>(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                // Restoring the saved state before notifying keeps the scroll position from
                // jumping when pages are inserted.
                if (recyclerState != null) {
                    mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
                }
                mRecyclerView.getAdapter().notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                mRecyclerView.getAdapter().notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                mRecyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                mRecyclerView.getAdapter().notifyItemRangeChanged(position, count, payload);
            }
        }, config);

        // The adapter keeps no list of its own; every count and item lookup goes through this
        // differ.
        mRecyclerAdapter = new MostInterestingRecyclerAdapter(differ);
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerView.setMinimumViews(1);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                mRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
    }

    /**
     * Loading results from the keyed data source now come to this fragment, and the view model
     * reloads; new data arrives through the observer set up in onActivityCreated.
     */
    private void refresh(AdType adType) {
        BasePageKeyedDataSource.setListener(this);
        mViewModel.refresh(adType, "", null);
    }

    @Override
    public void onClickItem(int position, XTAd item, View view) {
        // The cast assumes the host activity is MainActivity; the detail screen gets the ad's id
        // as a long and its preformatted distance.
        AdDetailFragment adDetailFragment = AdDetailFragment.newInstance(item.getId().longValue(), item.getDistanceAsString());
        ((MainActivity) getActivity()).pushFragment(adDetailFragment);
    }

    @Override
    public void onClickInnerViewItem(int position, XTAd item, View view) {

    }

    @Override
    public void onAdTypeChanges(AdType adType) {
        // Stored before reloading so later swipe refreshes use the new type.
        mAdType = adType;
        refresh(adType);
    }

    @Override
    public void onDestroyView() {
        // Unregisters with the view so a type change can't trigger a refresh with no view;
        // onActivityCreated registers again when the view is recreated.
        if (ShowcaseFragment.notifyAdTypeChanges != null)
            ShowcaseFragment.notifyAdTypeChanges.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onFinishedLoadingWithoutResult() {

    }

    @Override
    public void onFinishLoadingWithError() {

    }
}
