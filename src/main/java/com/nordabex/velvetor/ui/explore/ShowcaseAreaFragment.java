/*
 * Shows a paged, searchable list of ads for one geo area inside the parent ShowcaseFragment, which
 * owns the selected area and each area's saved query text. The area comes in through the arguments
 * bundle. onActivityCreated starts the view model with the current ad type and that area's saved
 * query, then observes its paged list. Each list goes to the adapter, whose AsyncPagedListDiffer
 * forwards changes to the RecyclerView. Search submit, the clear button, pull-to-refresh, ad-type
 * broadcasts and delayed refresh requests all go through refresh, and the data source reports load
 * outcomes back through the FinishedLoadingCallback methods.
 */
package com.nordabex.velvetor.ui.explore;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.AsyncPagedListDiffer;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.AdTypeSwitchContentManager;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.LoadingRecyclerView;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.model.datasource.ShowcaseAreaDataSource;
import com.nordabex.velvetor.model.viewmodel.ShowcaseAdViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorSearchView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.base.OnDataSourceReady;
import com.nordabex.velvetor.ui.profile.MyAdsListFragment;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.util.Objects;

public class ShowcaseAreaFragment extends Fragment implements BaseRecyclerAdapterCallback<XTAd>, ShowcaseFragment.NotifyAdTypeChanges, shouldRefreshShowcaseAreaFragment, VelvetorSearchView.QueryListener, FinishedLoadingCallback {
    private ShowcaseRecyclerAdapter mRecyclerAdapter;
    private ShowcaseAdViewModel mViewModel;
    private final static String KEY_AREA = "__AREA_ID";
    private LoadingRecyclerView mRecyclerView;
    private XTGeoarea geoArea;
    private AsyncPagedListDiffer<XTAd> adapterDiffer;
    /**
     * Layout manager state captured just before each new list is handed over and restored in
     * onInserted, so replacing the list does not reset the scroll position.
     */
    private Parcelable recyclerState;
    /**
     * Static, so it is shared by every instance of this class; onAdTypeChanges in any one instance
     * changes the type used by all of them.
     */
    private static AdType mAdType;
    private VelvetorNoResultLayout noResultLayout;
    private VelvetorSearchView mSearchView;
    private ShowcaseFragment showcaseFragment;

    /**
     * onActivityCreated reads the area back from KEY_AREA, so instances are meant to be built
     * through this factory.
     */
    public static ShowcaseAreaFragment newInstance(XTGeoarea geoarea) {

        Bundle args = new Bundle();
        ShowcaseAreaFragment fragment = new ShowcaseAreaFragment();
        args.putParcelable(KEY_AREA, geoarea);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires this fragment to be a child of ShowcaseFragment, which is how
        // handlePageChanges adds it.
        showcaseFragment = (ShowcaseFragment) getParentFragment();
        mViewModel = ViewModelProviders.of(this).get(ShowcaseAdViewModel.class);
        geoArea = getArguments().getParcelable(KEY_AREA);
        mAdType = AdType.fromId(AdTypeSwitchContentManager.getCurrentAdTypeInt());
        // The query is looked up for this fragment's own area, so a search typed earlier for the
        // same area is applied again when the fragment is recreated.
        mViewModel.init(geoArea, mAdType, false, showcaseFragment.getQueryForSpecificShowcaseArea(geoArea));
        // The factory builds a new data source on each reload; attaching this fragment to every
        // one keeps the no-result layout in step with the latest load.
        mViewModel.getFactory().setListener(new OnDataSourceReady() {
            @Override
            public void onDatasourceReady(ShowcaseAreaDataSource dataSource) {
                dataSource.setCustomListener(ShowcaseAreaFragment.this);
            }
        });
        // Bound to the view lifecycle, so updates stop once the view is destroyed; onViewCreated
        // has already run, so mRecyclerView and mRecyclerAdapter exist here.
        mViewModel.getItems().observe(getViewLifecycleOwner(), list -> {
            if (mRecyclerView.isRefreshing()) {
                mRecyclerView.setRefreshing(false);
            }
            recyclerState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            mRecyclerAdapter.addItems(list);
        });

        // The contains check keeps the fragment from being registered twice in the shared static
        // list; onDestroyView removes it again.
        if (ShowcaseFragment.notifyAdTypeChanges != null)
            if (!ShowcaseFragment.notifyAdTypeChanges.contains(this))
                ShowcaseFragment.addNotifyAdTypeChangesListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.single_showcase_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchView = view.findViewById(R.id.showcase_search);
        noResultLayout = view.findViewById(R.id.showcase_noresult);
        // Clearing also stores an empty query for the selected area before reloading, so the old
        // search is not reapplied later.
        mSearchView.getClearButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.clearText();
                showcaseFragment.setQueryFromShowcaseArea("");
                refresh(mAdType, showcaseFragment.getQueryForShowcaseArea());
            }
        });
        mSearchView.setQuerySubmitListener(this);
        mRecyclerView = view.findViewById(R.id.showcase_single_recycler);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(mAdType, showcaseFragment.getQueryForShowcaseArea());
            }
        });
        LinearLayoutManagerFix manager = new LinearLayoutManagerFix(getActivity());
        mRecyclerView.setLayoutManager(manager);

        // Items count as the same ad when their ids match (Objects.equals tolerates null ids).
        // Contents count as unchanged only for the very same object, so a new instance with an
        // equal id is reported through onChanged.
        AsyncDifferConfig<XTAd> differConfig = new AsyncDifferConfig.Builder<>(new DiffUtil.ItemCallback<XTAd>() {

            @Override
            public boolean areItemsTheSame(XTAd oldItem, XTAd newItem) {
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(XTAd oldItem, XTAd newItem) {
                return oldItem == newItem;
            }
        }).build();
        adapterDiffer = new AsyncPagedListDiffer<>(new ListUpdateCallback() {
            @Override
            public void onInserted(final int position, int count) {
                // Restoring the saved state before notifying keeps newly inserted rows from moving
                // the visible position.
                if (recyclerState != null)
                    mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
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
        }, differConfig);

        createList();
    }

    public XTGeoarea getGeoArea() {
        return geoArea;
    }

    /**
     * Needs adapterDiffer, so it must run after the differ is built in onViewCreated.
     */
    private void createList() {
        mRecyclerAdapter = new ShowcaseRecyclerAdapter(adapterDiffer);
        mRecyclerAdapter.setItemClickListener(this);

        if (mRecyclerView.getMinimumViews() != 1)
            mRecyclerView.setMinimumViews(1);
        mRecyclerView.setAdapter(mRecyclerAdapter);

    }

    @Override
    public void onQuerySubmit(String query) {
        hideKeyboard();
        showcaseFragment.setQueryFromShowcaseArea(query);
        refresh(mAdType, query);
    }

    /**
     * Reloads with the parent's currently selected area rather than this fragment's own geoArea
     * field.
     */
    public void refresh(AdType type, String query) {
        mViewModel.refresh(type, query, showcaseFragment.getCurrentlySelectedGeoArea());
    }

    @Override
    public void onClickItem(int position, XTAd ad, View view) {
        //If user clicks on first Ad, he is waiting for ad list
        if (position == 0) {
            showAdList();
            return;
        }
        // Any row other than the first opens the ad's detail screen with its id and distance text.
        AdDetailFragment adDetailFragment = AdDetailFragment.newInstance(ad.getId(), ad.getDistanceAsString());
        MainActivity activity = ((MainActivity) getActivity());
        activity.pushFragment(adDetailFragment);
    }

    @Override
    public void onClickInnerViewItem(int position, XTAd item, View button) {

    }

    private void showAdList() {
        // Long.parseLong throws NumberFormatException if the stored user id is not numeric; the
        // list opens for this area and remembers the current ad type.
        MyAdsListFragment myAdsListFragment = MyAdsListFragment.newInstance(Long.parseLong(Client.getInstance().getUserId()), geoArea);
        myAdsListFragment.setIsFromShowcaseAreaFragment(mAdType);
        MainActivity activity = ((MainActivity) getActivity());
        activity.pushFragment(myAdsListFragment);
    }

    @Override
    public void onAdTypeChanges(AdType adType) {
        mAdType = adType;
        refresh(adType, showcaseFragment.getQueryForShowcaseArea());
    }

    /**
     * Shows the activity's loading indicator, waits 2000 ms on the main thread, then reloads and
     * stops the indicator; the same LoadingCaller value pairs the start with the stop.
     */
    @Override
    public void shouldRefreshShowcaseArea(XTAd ad) {
        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.REFRESH_SHOWCASE_AREA);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            refresh(mAdType, showcaseFragment.getQueryForShowcaseArea());
            ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.REFRESH_SHOWCASE_AREA);
        }, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed on every start and removed in onStop.
        ShowcasesOpened.getInstance().addSubscriber(this, geoArea.getId());
    }

    @Override
    public void onStop() {
        ShowcasesOpened.getInstance().removeSubscriber(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Leaving the shared list once the view is gone keeps the parent's broadcasts from calling
        // refresh on a fragment without a view.
        if (ShowcaseFragment.notifyAdTypeChanges != null)
            ShowcaseFragment.notifyAdTypeChanges.remove(this);
        super.onDestroyView();
    }


    private void hideKeyboard() {
        // Falls back to the last displayed activity when this fragment is no longer attached.
        Activity activity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Use the currently focused view to grab the correct window token from it.
        if (imm != null && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        mSearchView.clearFocus();
    }

    @Override
    public void onFinishedLoading() {
        // A load that returned items hides the no-result view.
        noResultLayout.setVisibility(View.GONE);
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // An empty result and a failed load (below) both show the same no-result view.
        noResultLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishLoadingWithError() {
        noResultLayout.setVisibility(View.VISIBLE);
    }
}
