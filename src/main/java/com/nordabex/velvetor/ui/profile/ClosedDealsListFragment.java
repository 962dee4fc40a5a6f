/*
 * Lists closed deals in a paged list with swipe to refresh, and opens the actions of a deal when
 * it is tapped. onViewCreated builds the list view and its adapter. onActivityCreated then gets
 * the view model, registers this fragment as the static loading listener of the data source, and
 * feeds each item list the view model emits to the adapter. A swipe registers the listener again
 * and asks the view model to refresh. When loading ends with nothing shown, a no-result text
 * appears. The info menu item opens a help box whose text depends on whether the account is a
 * store.
 */
package com.nordabex.velvetor.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.datasource.CloseDealListDataSource;
import com.nordabex.velvetor.model.viewmodel.CloseDealsListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.activity.activity.ActionsListFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.utils.Utils;

public class ClosedDealsListFragment extends RootFragment implements BaseRecyclerAdapterCallback<XTDeal>, FinishedLoadingCallback {

    public static final String TAG = "com.nordabex.velvetor.ui.profile.ClosedDealsListFragment";
    private CloseDealRecyclerAdapter mRecyclerAdapter;
    private VelvetorLoadingRecyclerView mRecyclerView;
    private CloseDealsListViewModel closeDealsViewModel;

    @Override
    public String getRootFragmentToolbarName() {
        // Uses the application's resources, so the title resolves whether or not the fragment is
        // attached.
        return VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_closed_deals);
    }

    public static ClosedDealsListFragment newInstance() {
        Bundle args = new Bundle();
        ClosedDealsListFragment fragment = new ClosedDealsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turned on in onStart, not in onCreate; once it is on, onCreateOptionsMenu below inflates
        // the info item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            final InfoFragment fragment;
            // The account type string from Client picks the message. STORE gets the store-user
            // text, and any other result gets the private-user text.
            if (User.AccountType.fromString(Client.getInstance().getUserType()) == User.AccountType.STORE)
                fragment = InfoFragment.newInstance(getString(R.string.closed_deals_info_box_title), getText(R.string.closed_deals_info_box_message_store_user), null, null);
            else
                fragment = InfoFragment.newInstance(getString(R.string.closed_deals_info_box_title), getText(R.string.closed_deals_info_box_message_private_user), null, null);
            Utils utilsObj = new Utils();
            utilsObj.showInfo(fragment, this);
        }

        // super's result is returned for every item, including the info item that was handled
        // above.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the items left by other screens before inflating the info menu.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, menu);
    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // Checked against the adapter, so the no-result text appears only when no rows are already
        // shown.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            // The text is set through runOnUiThread on the client's last displayed activity, so it
            // runs on the main thread whichever thread this callback comes from.
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> mRecyclerView.enableNoResult(VelveTorApplication.getAppContext().getResources().getString(R.string.no_results_closed_deals), null));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it and its loaded
        // data survive configuration changes.
        closeDealsViewModel = ViewModelProviders.of(this).get(CloseDealsListViewModel.class);
        closeDealsViewModel.init();
        // The listener is set through a static method, so it is shared at class level rather than
        // tied to this instance. onDestroyView clears it again.
        CloseDealListDataSource.setListener(this);
        // Observed with the view's lifecycle owner, so the observer stops when the view is
        // destroyed. onViewCreated runs before this method, so mRecyclerView and mRecyclerAdapter
        // are already set.
        closeDealsViewModel.getItems().observe(getViewLifecycleOwner(), items -> {
            // Each delivered list ends any pending swipe refresh and restores the list to full
            // opacity before the items go to the adapter.
            if (mRecyclerView.isRefreshing()) mRecyclerView.setRefreshing(false);
            mRecyclerView.getListView().setAlpha(1);
            mRecyclerAdapter.addItems(items);
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.close_deals_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.close_deals_recycler);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mRecyclerAdapter = new CloseDealRecyclerAdapter();
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
        DividerItemDecoration itemDecorator = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecorator);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so callbacks from the data source no longer reach
        // this fragment's recycler view.
        CloseDealListDataSource.setListener(null);
        super.onDestroyView();
    }

    public void refresh() {
        // Registers this fragment again, this time through BasePageKeyedDataSource, and then asks
        // the view model to reload.
        BasePageKeyedDataSource.setListener(this);
        closeDealsViewModel.refresh();
    }

    public void onFinishLoadingWithError() {
    }

    public void onClickItem(int position, XTDeal item, View sharedView) {
        // The push happens only when the host is MainActivity; in any other host the tap has no
        // effect.
        final ActionsListFragment fragment = ActionsListFragment.newInstance(item);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).pushFragment(fragment);
        }
    }

    public void onClickInnerViewItem(int position, XTDeal item, View sharedView) {

    }

}
