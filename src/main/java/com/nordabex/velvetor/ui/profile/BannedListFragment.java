/*
 * Lists the users the current account has banned, fed by a paged view model, and opens a user's
 * details when a row is tapped. Pull-to-refresh, a restored connection and a change reported by
 * BanTrackerHandler all end in refresh(). The ban tracker and connection listeners are added in
 * onCreate, so they span every recreation of the view. Loading results come back through
 * FinishedLoadingCallback, which is registered on the data source classes. An empty result makes
 * the list show a no-result message. The toolbar title is set in onCreateOptionsMenu, removed in
 * onPause, and set back to the profile title in onDestroy.
 */
package com.nordabex.velvetor.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.BannedUser;
import com.nordabex.velvetor.model.datasource.BanListDataSource;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.viewmodel.BanListViewModel;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.utils.BanTrackerHandler;

public class BannedListFragment extends RootFragment implements BaseRecyclerAdapterCallback<BannedUser>, FinishedLoadingCallback, ConnectionUtils.OnConnectionStatusListener, BanTrackerHandler.OnBanChangedListener {

    private BanListViewModel mViewModel;

    VelvetorLoadingRecyclerView mRecyclerView;
    BanListRecyclerAdapter mRecyclerAdapter;

    public static BannedListFragment newInstance() {

        Bundle args = new Bundle();

        BannedListFragment p = new BannedListFragment();
        p.setArguments(args);
        return p;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These registrations last from onCreate to onDestroy, longer than any single view.
        BanTrackerHandler.getInstance().addListener(this);
        ConnectionUtils.getInstance().addConnectionStatusListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BanTrackerHandler.getInstance().removeViewModel(this);
        // After the connection listener is removed, the toolbar gets back the profile title for
        // the screen underneath.
        ConnectionUtils.getInstance().removeConnectionStatusListener(this);
        ((MainActivity)requireActivity()).toolbarHandler.setTitle(getString(R.string.vc_title_profile));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested on every resume and the menu is rebuilt, so onCreateOptionsMenu runs again and
        // puts back the title that onPause removes.
        setHasOptionsMenu(true);
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu leaves this screen with no toolbar actions, only the title.
        menu.clear();
        ((MainActivity)requireActivity()).toolbarHandler.setTitle(getString(R.string.banned_list_vc_title));
    }

    @Override
    public void onPause() {
        // Removes this screen's title while it is not in the foreground; onResume rebuilds the
        // menu, which sets it again.
        super.onPause();
        ((MainActivity)requireActivity()).toolbarHandler.removeTitle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(BanListViewModel.class);
        mViewModel.init();

        // This is a static call, so it applies to the data source class rather than to a single
        // instance; refresh makes the same call again on the base class before each reload.
        BanListDataSource.setListener(this);

        // Observing with the view's lifecycle drops the observer when the view is destroyed, and
        // the next onActivityCreated adds a new one.
        mViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<PagedList<BannedUser>>() {
            @Override
            public void onChanged(PagedList<BannedUser> bannedUsers) {
                if(mRecyclerView.isRefreshing()){
                    mRecyclerView.setRefreshing(false);
                }
                // Restores full opacity in case the list was dimmed while loading.
                mRecyclerView.getListView().setAlpha(1.0f);
                // update the items shown in RecyclerView
                mRecyclerAdapter.addItems(bannedUsers);
            }
        });
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // Switches to the empty state only when the adapter has no rows; if rows remain after a
        // load with no result, the screen is left as it is.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();

            // The no-result text and icon are applied on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.enableNoResult(getContext().getResources().getString(R.string.no_results_ban), R.drawable.ic_unban);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ban_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (VelvetorLoadingRecyclerView) view.findViewById(R.id.ban_list_recycler);

        // Uses the plain LinearLayoutManager here, not the custom one used by the payments dialog.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The adapter gets this fragment both as its click listener and as a back-reference.
        mRecyclerAdapter = new BanListRecyclerAdapter();
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerAdapter.setFragment(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        //setup of the recycler:
        final DividerItemDecoration decoration = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // Uses the default divider drawable; the payments dialog sets a custom one.
        mRecyclerView.addItemDecoration(decoration);
    }

    /**
     * Registers this fragment for loading results again before asking the view model to reload, so
     * the empty-state handling also applies to the new load.
     */
    public void refresh(){
        BasePageKeyedDataSource.setListener(this);
        mViewModel.refresh();
    }

    @Override
    public void onClickItem(int position, BannedUser item, View view) {
        // open the detail of the user from its id
        RootFragment banDetailFragment = UserDetailFragment.newInstance(item.getID());
        ((MainActivity) getActivity()).pushFragment(banDetailFragment);
    }

    @Override
    public void onClickInnerViewItem(int position, BannedUser item, View view) {

    }

    @Nullable
    @Override
    public String getRootFragmentToolbarName() {
        // Reads the title through the application context, which does not depend on the fragment
        // being attached.
        return VelveTorApplication.getAppContext().getResources().getString(R.string.banned_list_vc_title);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when no view holds focus; HIDE_NOT_ALWAYS leaves a keyboard that was forced
        // open.
        if (imm != null) {
            View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void connectionUp() {
        // Reloads on reconnect only after the view, the view model and its data source exist, so a
        // connection event before the first load is ignored.
        if(mRecyclerAdapter != null && mViewModel != null && mViewModel.hasDataSource()){
            refresh();
        }
    }

    @Override
    public void connectionDown() {

    }

    @Override
    public void onBanChanged(BannedUser user) {
        // Any reported ban change reloads the whole list, whichever user changed.
        refresh();
    }
}
