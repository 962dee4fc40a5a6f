/*
 * Shows favorite ads in a paged, swipe-to-refresh list that follows the app-wide ad type switch.
 * onViewCreated builds the recycler, adapter and divider. onActivityCreated then gets the view
 * model, registers this fragment for load and unfavorite events, and pushes each emitted item list
 * into the adapter, so the view must exist before items arrive. Swipes, unfavoriting, an ad type
 * change and an expiring-favorite push notification all reload through refresh(). currentAdType
 * keeps the type this list last loaded, so the options menu can switch the shared selector back to
 * it.
 */
package com.nordabex.velvetor.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.datasource.MyFavoriteListDataSource;
import com.nordabex.velvetor.model.viewmodel.MyFavoriteListViewModel;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.list.FavoriteListRecyclerAdapter;
import com.nordabex.velvetor.ui.list.UnfavoriteCallback;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener, the push-notification target, the data source's loading
 * listener and the unfavorite callback, all handled below.
 */
public class
MyFavoriteAdListFragment extends AdTypeListenerFragment implements BaseRecyclerAdapterCallback<XTAd>, UpdateFragmentOnPushReceived, FinishedLoadingCallback, UnfavoriteCallback {

    private VelvetorLoadingRecyclerView mRecyclerView;
    private FavoriteListRecyclerAdapter mRecyclerAdapter;
    public static final String TAG = MyFavoriteAdListFragment.class.getName();
    private MyFavoriteListViewModel adViewModel;
    boolean notFirstTime = false;
    /**
     * Integer form of the ad type this list last loaded, compared with the shared current type to
     * decide whether to restore the switch or reload.
     */
    private int currentAdType;

    /**
     * The arguments bundle is empty; nothing in this class reads it.
     */
    public static MyFavoriteAdListFragment newInstance() {
        MyFavoriteAdListFragment fragment = new MyFavoriteAdListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requested in onStart, so the menu below is rebuilt each time the fragment becomes
        // visible again.
        setHasOptionsMenu(true);

    }

    /**
     * Reads the shared type at construction, and onCreate reads it again, so an instance the
     * system recreates also picks up the value current at creation.
     */
    public MyFavoriteAdListFragment() {
        currentAdType = getCurrentAdType().toInt();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAdType = getCurrentAdType().toInt();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items left by other screens so only the info action shows.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, menu);

        //show switch list view
        MainActivity mainActivity = (MainActivity) getActivity();
        // The cast assumes the host is MainActivity; this screen turns the ad type switch on.
        mainActivity.findViewById(R.id.adtype_switch).setVisibility(View.VISIBLE);
        // restore the ad type this list was showing
        if (getCurrentAdType().toInt() != currentAdType) {
            mainActivity.getAdTypeSwitchContentManager().manualChangeToAdType(currentAdType);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The info action opens an info box; every item still reaches super.
        if (item.getItemId() == R.id.action_info) {
            InfoFragment infoFragment = InfoFragment.newInstance(
                    getString(R.string.favorites_info_box_title), getText(R.string.favorites_info_box_message), null, null);
            new Utils().showInfo(infoFragment, this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // The no-results view appears only when the adapter holds nothing, so an empty later page
        // leaves already shown items in place.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            mRecyclerView.enableNoResult(
                    VelveTorApplication.getAppContext().getResources().getString(R.string.no_results_favorites),
                    R.drawable.ic_favorite_no_result);
        }
    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment and survives configuration changes.
        adViewModel = ViewModelProviders.of(this).get(MyFavoriteListViewModel.class);
        // Both listeners are set through static setters before init, so the first load can already
        // report back here.
        MyFavoriteListDataSource.setListener(this);
        FavoriteListRecyclerAdapter.setUnfavoriteCallback(this);
        adViewModel.init(getCurrentAdType());
        // Bound to the view lifecycle so emissions stop when the view is destroyed; each one ends
        // the refresh spinner, sets the list fully opaque and hands the items to the adapter.
        adViewModel.getItems().observe(getViewLifecycleOwner(), items -> {
            if (mRecyclerView.isRefreshing())
                mRecyclerView.setRefreshing(false);
            mRecyclerView.getListView().setAlpha(1f);
            mRecyclerAdapter.addItems(items);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.only_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mRecyclerView = rootView.findViewById(R.id.notification_recycler);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // LinearLayoutManagerFix stands in for the usual LinearLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));

        mRecyclerAdapter = new FavoriteListRecyclerAdapter(getActivity());
        mRecyclerAdapter.setItemClickListener(this);

        DividerItemDecoration decorator = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // The divider comes from application resources and the application theme rather than the
        // activity's.
        decorator.setDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.divider_item, VelveTorApplication.getAppContext().getTheme()));
        mRecyclerView.addItemDecoration(decorator);

        mRecyclerView.setAdapter(mRecyclerAdapter);


        // Subscribes so push messages reach handleFragmentOnPushNotificationReceived.
        FirebaseInstanceService.subscribeForFragmentManagement(this);
    }

    /**
     * Needs adViewModel from onActivityCreated; it re-registers this fragment on the base data
     * source, then reloads with the shared current ad type.
     */
    public void refresh() {
        BasePageKeyedDataSource.setListener(this);
        adViewModel.refresh(getCurrentAdType());
    }

    @Override
    public void onClickItem(int position, XTAd item, View view) {
        // Opens the detail screen by ad id, pushed through MainActivity.
        AdDetailFragment adDetailFragment = AdDetailFragment.newInstance(item.getId());
        ((MainActivity) getActivity()).pushFragment(adDetailFragment);
    }

    @Override
    public void onClickInnerViewItem(int position, XTAd item, View view) {

    }


    @Override
    public void handleFragmentOnPushNotificationReceived(String badge, String action, String data) {
        // Only reacts while this fragment is the last one in its parent manager's list.
        if (isFragmentVisibleToUser()) {
            try {
                JSONObject json = new JSONObject(data);
                // Only a "notification" action whose JSON "type" equals the expiring-favorite type
                // reloads; bad JSON or a missing "type" throws JSONException, which is caught and
                // printed.
                if (action.equals("notification")) {
                    int type = json.getInt("type");
                    if (type == XTNotification.NotificationType.AdInYourFavoritesIsExpiringInOneDay.getType()){
                        refresh();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isFragmentVisibleToUser(){
        FragmentManager fm = getParentFragmentManager();
        List<Fragment> fragmentList = fm.getFragments();
        // Takes the most recently listed fragment as the one the user sees.
        return fragmentList.get(fragmentList.size() - 1) instanceof MyFavoriteAdListFragment;
    }

    @Override
    public void onAdTypeChanged(AdType adTypeFilter) {
        notFirstTime = false;
        // Compares the stored type with the shared one, not with the argument; for example stored
        // 1 and switch at 2 stores 2 and reloads, while equal values return with no reload.
        if (currentAdType == getCurrentAdType().toInt()) {
            return;
        }
        currentAdType = adTypeFilter.toInt();
        refresh();
    }


    @Override
    public void onUnfavoriteAd() {
        // force refresh items
        refresh();
    }
}
