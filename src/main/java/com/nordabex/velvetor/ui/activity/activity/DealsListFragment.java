/*
 * Lists the user's deals in a swipe-to-refresh recycler view inside a view pager tab.
 * onViewCreated builds the list and adapter, then onActivityCreated creates the view model,
 * initialises it with the fixed filter and observes its items. The observer feeds the adapter and
 * ends the refresh spinner, which is why it must come after onViewCreated: it uses mRecyclerView
 * and mRecyclerAdapter. The static shouldRefreshDeals flag, set when a deal with unread actions is
 * opened, makes the next options-menu build reload the list. Push notifications, connection
 * recovery and visibility changes also trigger reloads or badge changes on tab 1.
 */
package com.nordabex.velvetor.ui.activity.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.model.datasource.DealFilterListDataSource;
import com.nordabex.velvetor.model.viewmodel.DealFilterListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.ui.ViewPagerInnerFragment;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DealsListFragment extends ViewPagerInnerFragment implements BaseRecyclerAdapterCallback<XTDeal>, UpdateFragmentOnPushReceived, ConnectionUtils.OnConnectionStatusListener, FinishedLoadingCallback {

    public static final String TAG = "com.nordabex.velvetor.ui.activity.activity.DealsListFragment";

    private ActivityTabRecyclerAdapter mRecyclerAdapter;
    private VelvetorLoadingRecyclerView mRecyclerView;
    /**
     * Never changes, so every init and refresh call uses the last-activities filter.
     */
    private final ActivityTabFilter currentFilter = ActivityTabFilter.ActivityFilter_LastActivities;
    /**
     * Static, so it is shared by all instances and outlives a single fragment; onClickItem sets it
     * and refresh clears it.
     */
    public static boolean shouldRefreshDeals = false;
    /**
     * This fragment only ever passes ActivityFilter_LastActivities.
     */
    public enum ActivityTabFilter {
        ActivityFilter_LastActivities,
        ActivityFilter_MyRequests,
        ActivityFilter_MyProposals,
        ActivityFilter_Feedback
    }

    private DealFilterListViewModel dealsViewModel;

    public static DealsListFragment newInstance() {
        DealsListFragment fragment = new DealsListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enables onCreateOptionsMenu, which this fragment also uses to check the connection, set
        // the title and run a pending refresh.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so the view model survives configuration changes but is cleared
        // with the fragment.
        dealsViewModel = ViewModelProviders.of(DealsListFragment.this).get(DealFilterListViewModel.class);
        // Makes this fragment the data source's FinishedLoadingCallback, so empty results reach
        // onFinishedLoadingWithoutResult.
        DealFilterListDataSource.setListener(this);
        dealsViewModel.init(currentFilter);
        // Observing with the view lifecycle owner stops delivery once the view is destroyed, so
        // the observer never touches a released list.
        dealsViewModel.getItems().observe(getViewLifecycleOwner(), xtDeals -> {
            if(mRecyclerView.isRefreshing()) {
                mRecyclerView.setRefreshing(false);
            }
            // Restores full opacity each time a new batch of items arrives.
            mRecyclerView.getListView().setAlpha(1.0F);
            mRecyclerAdapter.addItems(xtDeals);
        });
        // Registers for push routing so handleFragmentOnPushNotificationReceived gets called.
        FirebaseInstanceService.subscribeForFragmentManagement(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items left by other fragments before inflating this fragment's info menu.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, menu);
        // The last child fragment of the active container decides what happens; reload work runs
        // only when the activity tab is on top with tab index 1 selected.
        List<Fragment> frags = ((MainActivity) getActivity()).getActive().getChildFragmentManager().getFragments();
        // For example, with tab 1 selected after opening a deal with unread actions: connectionUp
        // reloads only if the adapter is empty, the title is set, and then the pending flag forces
        // a refresh anyway.
        if (frags.get(frags.size() - 1) instanceof ActivityTabFragment && ((ActivityTabFragment)frags.get(frags.size() - 1)).getCurrentlySelectedTab() == 1) {
            connectionUp();
            ((MainActivity) requireActivity()).toolbarHandler.setTitle(getString(R.string.vc_title_activities));
            if (shouldRefreshDeals) {
                mRecyclerAdapter.notifyDataSetChanged();
                refresh();
            }
        }
        MenuItem infoItem = menu.findItem(R.id.action_info);
        // Hides the info action while the deal's action list is on top.
        if (frags.get(frags.size() - 1) instanceof ActionsListFragment) {
            infoItem.setVisible(false);
        } else {
            infoItem.setVisible(true);
        }
        // Added on every menu build and removed only when the fragment becomes invisible.
        ConnectionUtils.getInstance().addConnectionStatusListener(this);
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // Runs only for an empty list; the message is posted to the UI thread of the last
        // displayed activity because it updates a view.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the application context when the fragment is detached,
                            // so the string lookup still works.
                            Context context = getContext() == null ? VelveTorApplication.getAppContext() : getContext();
                            String msg = context.getResources().getString(R.string.no_results_deals);
                            mRecyclerView.enableNoResult(msg, null);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            InfoFragment infoFragment = InfoFragment.newInstance(getString(R.string.deal_action_info_modal_title), getText(R.string.deal_action_info_modal_body), null, null);
            Utils utils = new Utils();
            utils.showInfo(infoFragment, this);
        }
        // Returns the superclass result even when the info item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.activity_tab_recycler);

        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
        mRecyclerAdapter = new ActivityTabRecyclerAdapter();
        mRecyclerAdapter.setItemClickListener(this);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    public void refresh() {
        // Cleared before the reload is requested, so a pending refresh runs only once.
        shouldRefreshDeals = false;
        dealsViewModel.refresh(currentFilter);
    }

    @Override
    public void onClickItem(int position, XTDeal item, View view) {
        // Opening a deal with unread actions marks the list stale; the reload happens on the next
        // options-menu build.
        if (item.action_to_read > 0) {
            shouldRefreshDeals = true;
        }
        // Show the avatar of the other party in the deal
        ActionsListFragment actionFragment = ActionsListFragment.newInstance(item,
                item.buyerUser.getIdLong() == Long.parseLong(Client.getInstance().getUserId())
                        ? item.sellerUser.avatar.getImageUrl(XTImageUrls.Size.THUMB)
                        : item.buyerUser.avatar.getImageUrl(XTImageUrls.Size.THUMB));
        ((MainActivity) getActivity()).pushFragment(actionFragment);
    }

    @Override
    public void onClickInnerViewItem(int position, XTDeal item, View view) {
        // Any inner-view click simply reloads the list with the same filter.
        dealsViewModel.refresh(currentFilter);
    }

    @Override
    public void handleFragmentOnPushNotificationReceived(String badge, String category, String target) {
        // Ignored while the tab is not visible. An "AdInDealExpiringInOneDay" notification reloads
        // the list. A "dealAction" push badges tab 1 on the UI thread, using the last displayed
        // activity if this fragment is detached, and then reloads. JSON parse errors are printed
        // and dropped.
        if (isVisibleToUser()) {
            try {
                JSONObject json = new JSONObject(target);

                if (category.equals("notification")) {
                    int notificationType = json.getInt("type");
                    if (notificationType == XTNotification.NotificationType.AdInDealExpiringInOneDay.getType()) {
                        dealsViewModel.refresh(currentFilter);
                    }
                } else if (category.equals("dealAction")) {
                    ((getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity())).runOnUiThread(
                            () -> ActivityTabFragment.showBadgeOnTab(1)
                    );
                    dealsViewModel.refresh(currentFilter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connectionDown() {

    }

    @Override
    public void connectionUp() {
        // Reloads only when the adapter and view model exist, a data source is present and the
        // list is empty, so items already shown are not fetched again.
        if (mRecyclerAdapter != null) {
            if (dealsViewModel != null && dealsViewModel.hasDataSource()) {
                if (mRecyclerAdapter.getItemCount() <= 0) {
                    refresh();
                }
            }
        }
    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Override
    public void onFragmentVisibilityChanged(boolean visible) {
        if (visible) {
            // Becoming visible clears the badge on tab 1 and retries loading; becoming invisible
            // stops connection callbacks until the next menu build adds the listener again.
            ActivityTabFragment.removeBadgeFromTab(1);
            connectionUp();
        } else {
            ConnectionUtils.getInstance().removeConnectionStatusListener(this);
        }
    }
}
