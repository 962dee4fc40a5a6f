/*
 * Shows a campaign's items as a paged list, in a grid or a linear layout chosen by the recycler
 * view's list type. onCreate shows the host's loading overlay and reads the campaign id. It sets
 * up a fragment-scoped GdoListViewModel and registers this fragment with GdoListDataSource for
 * load results. Each new PagedList saves the scroll state, rebuilds the differ and adapter through
 * createList, and feeds them the items. The first insertion restores the scroll state. Load
 * callbacks hide the overlay or offer a refresh, and clicks push an item or map fragment onto the
 * host GdoActivity.
 */
package com.nordabex.velvetor.big_player.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.GridSpacingItemDecoration;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoRecyclerViewList;
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager;
import com.nordabex.velvetor.model.datasource.GdoListDataSource;
import com.nordabex.velvetor.model.viewmodel.GdoListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.GdoLoadingDialog;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.list.GdoItemsAdapter;

import javax.annotation.Nonnull;

public class GdoListFragment extends GdoFragment implements FinishedLoadingCallback, BaseRecyclerAdapterCallback<GdoItem> {
    /**
     * Read from the arguments in onCreate; used by the view model, the send button and item
     * clicks.
     */
    private long mCampaignId;
    /**
     * Remembers which recycler view already has the grid spacing decoration, so repeated
     * createList calls do not stack decorations.
     */
    private GdoRecyclerViewList mDecoratedView;

    /**
     * Layout manager state saved just before a rebuild; the first insertion restores it and then
     * clears it.
     */
    private Parcelable recyclerState;
    private GdoListViewModel gdoListViewModel;
    private AppCompatButton mSendButton;
    private GdoRecyclerViewList mRecyclerView;


    private AsyncPagedListDiffer<GdoItem> adapterDiffer;
    private GdoItemsAdapter mRecyclerAdapter;



    /**
     * The campaign id is kept in the fragment arguments and read into an instance field;
     * the send button and item clicks read it too.
     */
    public static GdoListFragment newInstance(@Nonnull long campaignId) {
        GdoListFragment instance = new GdoListFragment();

        Bundle args = new Bundle();
        args.putLong("campaign_id", campaignId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay stays until the data source reports onFinishedLoading or
        // onFinishLoadingWithError.
        if (getActivity() instanceof GdoActivity) {
            ((GdoActivity)getActivity()).enableLoading();
        }

        mCampaignId = getArguments().getLong("campaign_id");
        gdoListViewModel = ViewModelProviders.of(this).get(GdoListViewModel.class);
        gdoListViewModel.init(mCampaignId);
        // Registered through a static call on the data source class, so load results go to
        // whichever fragment registered last.
        GdoListDataSource.setListener(this);

        // LiveData delivers only after the fragment starts, so mRecyclerView from onViewCreated is
        // set by the time this runs.
        gdoListViewModel.getItems().observe(this, new Observer<PagedList<GdoItem>>() {
            @Override
            public void onChanged(PagedList<GdoItem> gdoItems) {
                if (mRecyclerView.isRefreshing()) mRecyclerView.setRefreshing(false);
                mRecyclerView.getListView().setAlpha(1.0f);
                // Saved before createList replaces the layout manager, so the new list can reopen
                // at the same scroll position.
                recyclerState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                // Each emission builds a new differ and adapter rather than resubmitting to the
                // old ones.
                createList();
                mRecyclerAdapter.addItems(gdoItems);
            }
        });

    }

    @Override
    public void onFinishedLoading() {
        if (getActivity() instanceof GdoActivity) {
            ((GdoActivity)getActivity()).disableLoading();
        }
    }

    @Override
    public void onFinishLoadingWithError() {
        if (getActivity() instanceof GdoActivity) {
            ((GdoActivity)getActivity()).enableLoadingRefresh(new GdoLoadingDialog.RequestRefreshListener() {
                @Override
                public void onRefresh() {
                    if (gdoListViewModel == null) return;
                    gdoListViewModel.refresh();
                }
            });
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.gdo_enlist_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setList(view);
    }

    private void setList(View view) {
        mSendButton = view.findViewById(R.id.GDO_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When detached, the fragment falls back to the last activity Client reports as
                // displayed; either way it must be a GdoActivity for the cast.
                Activity activity =
                        getActivity() == null ?
                                Client.getInstance().getLastActivityDisplayed() :
                                getActivity();
                BigPlayerMapFragment mapFragment =
                        BigPlayerMapFragment.newInstance(mCampaignId);
                ((GdoActivity)activity).pushFragment(mapFragment);
            }
        });

        mRecyclerView = view.findViewById(R.id.GDO_list_recycler);
        mRecyclerView.setRefreshing(false);
        // Pull-to-refresh starts disabled; the listener below fires only once the refresh layout
        // is enabled.
        mRecyclerView.setRefreshLayoutEnabled(false);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                gdoListViewModel.refresh();
            }
        });

        createList();
    }

    private void setListWithoutResult() {
        // Acts only when the adapter has no items.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            if (getContext() == null) {
                VelveTorApplication.getAppContext();
            } else {
                getContext();
            }
            // The no-result message, the generic error string, is set on the UI thread of the last
            // displayed activity.
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.enableNoResult(
                            getContext().getResources().getString(R.string.generic_error),
                            null);
                }
            });

        }
    }

    private void createList() {
        //We take the configuration from the builder
        AsyncDifferConfig.Builder<GdoItem> builderCallback =
                new AsyncDifferConfig.Builder<>(new DiffUtil.ItemCallback<GdoItem>() {
                    @Override
                    public boolean areItemsTheSame(GdoItem oldItem, GdoItem newItem) {
                        // Items match by id, so a reloaded item with the same id is treated as the
                        // same row.
                        return oldItem.id == newItem.id;
                    }

                    @Override
                    public boolean areContentsTheSame(GdoItem oldItem, GdoItem newItem) {
                        // Contents compare by reference, so an equal item arriving as a new object
                        // counts as changed and is rebound.
                        return (oldItem == newItem);
                    }
                });

        AsyncDifferConfig<GdoItem> config = builderCallback.build();

        //We build the list
        adapterDiffer =
                new AsyncPagedListDiffer<>(new ListUpdateCallback() {
                    @Override
                    public void onInserted(int position, int count) {
                        // The saved state is restored on the first insertion, once rows exist to
                        // scroll to, and then cleared so later page loads do not jump back.
                        if (recyclerState != null) {
                            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
                            recyclerState = null;
                        }
                        // Each differ callback is forwarded to whatever adapter the recycler view
                        // holds when the callback runs.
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

        Activity activity =
                getActivity() == null ?
                        Client.getInstance().getLastActivityDisplayed() :
                        getActivity();

        mRecyclerAdapter = new GdoItemsAdapter(adapterDiffer, activity);
        mRecyclerAdapter.setListType(mRecyclerView.getListType());
        // List type 1 gives a grid with the view's column count; every other type gives a linear
        // list.
        if (mRecyclerView.getListType() == 1) {
            final GridLayoutManager mLayoutManager =
                    new GridLayoutManager(getContext(), mRecyclerView.getColumns());
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The first createList on a view adds the spacing decoration; later rebuilds on the
            // same view skip it.
            if (mDecoratedView != mRecyclerView) {
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(mRecyclerView, getActivity()));
                mDecoratedView = mRecyclerView;
            }
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 0 takes the full row, any other one a single cell
                    if (mRecyclerAdapter.getItemViewType(position) != 0) {
                        // With 2 columns, a view type 0 row spans 2 cells and any other type spans
                        // 1.
                        return 1;
                    }
                    return mLayoutManager.getSpanCount();
                }
            });
        } else {
            mRecyclerView.setLayoutManager(new VelvetorLinearLayoutManager(getActivity()));
        }

        // This fragment handles item clicks through onClickItem.
        mRecyclerAdapter.setRecyclerView(mRecyclerView);
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onClickItem(int position, GdoItem item, View view) {
        Activity activity =
                getActivity() == null ?
                        Client.getInstance().getLastActivityDisplayed() :
                        getActivity();
        // Arguments go in the order newInstance expects: campaign id, then item id.
        GdoItemFragment itemFragment = GdoItemFragment.newInstance(mCampaignId, item.id);
        ((GdoActivity)activity).pushFragment(itemFragment);
    }

    @Override
    public void onClickInnerViewItem(int position, GdoItem item, View view) {

    }

    @Override
    public void onFinishedLoadingWithoutResult() {
    }

}
