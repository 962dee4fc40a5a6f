/*
 * Lists the ads of one user (optional uid argument) for the current ad type, using a paged
 * AdListViewModel. onViewCreated builds the recycler view and adapter, and then onActivityCreated
 * initialises the view model and observes its pages, so the adapter exists before the first page
 * arrives. The search view, swipe-to-refresh and some push notifications all go through refresh,
 * which re-registers this fragment with AdListDataSource so empty results come back to
 * onFinishedLoadingWithoutResult. A tap either goes to an injected AdClickedCallback or pushes the
 * ad's detail screen onto the parent RootFragment.
 */
package com.nordabex.velvetor.ui.list;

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
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.model.datasource.AdListDataSource;
import com.nordabex.velvetor.model.viewmodel.AdListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.AdClickedCallback;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.VelvetorSearchView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.ui.profile.MyAdsListFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdListFragment extends AdTypeListenerFragment implements BaseRecyclerAdapterCallback<XTAd>, UpdateFragmentOnPushReceived, FinishedLoadingCallback {

    /**
     * Fully qualified class name used as the fragment tag.
     */
    public static final String TAG = "com.nordabex.velvetor.ui.list.AdListFragment";
    private static final String AREAID_KEY = "__areaid";
    private static final String UID_KEY = "__uid";
    /**
     * Static, so it is shared by every instance. newInstance only overwrites it when a user is
     * given, so a null user keeps the previous one for the toolbar avatar.
     */
    public static User mUser;
    private VelvetorLoadingRecyclerView mRecyclerView;
    public Long mUID;
    private AdListRecyclerAdapter mRecyclerAdapter;
    /**
     * Null until the first search submit. onFinishedLoadingWithoutResult tells null and empty
     * apart.
     */
    private String mSearchTextFilter;
    private boolean isFromQuoteAdTabFragment = false;

    /**
     * Zero means unset. setCurrentAdType can fill it before onCreate, and otherwise onCreate takes
     * the host's current type.
     */
    private int currentAdType = 0;

    private AdListViewModel adViewModel;

    /**
     * When set, taps go only to this callback and the detail screen is never opened.
     */
    AdClickedCallback adClickedListener;

    public void setAdTappedCallBack(AdClickedCallback callBack) {
        adClickedListener = callBack;
    }

    public AdListFragment() {
    }

    /**
     * The uid is optional. If it is absent, the bundle has no UID_KEY, so mUID stays null and the
     * view model is given 0 by getLong's default.
     */
    public static AdListFragment newInstance(Long uid, User user) {
        AdListFragment fragment = new AdListFragment();
        Bundle args = new Bundle();
        if (uid != null) {
            args.putLong(UID_KEY, uid);
        }
        if (user != null) {
            AdListFragment.mUser = user;
        }
        fragment.setArguments(args);
        return fragment;
    }

    public void setCurrentAdType(AdType adType) {
        currentAdType = adType.toInt();
    }

    public void setIsFromQuoteAdTabFragment() {
        isFromQuoteAdTabFragment = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The menu is requested on every start, so onCreateOptionsMenu reconfigures the toolbar
        // each time the fragment becomes visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (currentAdType == 0) {
            currentAdType = getCurrentAdType().toInt();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is cleared first so no items from a previous screen remain. Inside the quote
        // tab, the fragment stops here with an empty menu and leaves the toolbar alone.
        menu.clear();

        if(isFromQuoteAdTabFragment){
            return;
        }

        ((MainActivity) requireActivity()).toolbarHandler.setAdTypeDisplay();
        ((MainActivity) requireActivity()).toolbarHandler.removeTitle();
        if (mUser != null) {
            ((MainActivity) requireActivity()).toolbarHandler.setRightImage(mUser.avatar.getImageUrl(XTImageUrls.Size.THUMB));
        }

        // If the host switched to another ad type while this fragment kept its own, the host is
        // switched back. For example, a fragment fixed to a type through setCurrentAdType forces
        // the activity back to that type.
        if (getCurrentAdType().toInt() != currentAdType) {
            ((MainActivity) getActivity()).getAdTypeSwitchContentManager().manualChangeToAdType(currentAdType);
        }
    }

    /**
     * Called through AdListDataSource when a load returns nothing. It acts only when the adapter
     * holds no items, so an empty later page does not hide rows already shown.
     */
    public void onFinishedLoadingWithoutResult() {
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            // After a blank search submit (empty string), a seller-specific no-results text is
            // posted for the current ad type. Before any search (null) or after a real query, the
            // default no-result state is shown.
            if (mSearchTextFilter != null && mSearchTextFilter.isEmpty()) {
                Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.enableNoResult(getContext().getResources().getString(getCurrentAdType() == AdType.PRODUCT ? R.string.no_results_other_seller_products : R.string.no_results_other_seller_services), null);
                    }
                });
            } else {
                mRecyclerView.enableNoResult(null, null);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments come from newInstance, which always sets a bundle. A fragment created
        // another way would fail here.
        Bundle bundle = this.getArguments();
        // try and restore from bundle
        if (bundle.containsKey(AdListFragment.UID_KEY)) {
            this.mUID = bundle.getLong(UID_KEY);
        }

        if (mUser != null) {
            ((MainActivity) requireActivity()).toolbarHandler.setRightImage(mUser.avatar.getImageUrl(XTImageUrls.Size.THUMB));
        }

        adViewModel = ViewModelProviders.of(this).get(AdListViewModel.class);

        // The listener is registered before init so that the first load's empty result reaches
        // this fragment.
        AdListDataSource.setListener(this);

        // getLong returns 0 when no uid was stored, so that is the uid passed in that case.
        adViewModel.init(AdType.fromId(currentAdType), bundle.getLong(UID_KEY));

        // The observer is bound to the view lifecycle, so it is dropped with the view. Each new
        // PagedList stops the refresh spinner, restores the list's full opacity and replaces the
        // adapter's items.
        adViewModel.getItems().observe(this.getViewLifecycleOwner(), new Observer<PagedList<XTAd>>() {
            @Override
            public void onChanged(PagedList<XTAd> XTAds) {
                if (mRecyclerView.isRefreshing())
                    mRecyclerView.setRefreshing(false);
                mRecyclerView.getListView().setAlpha(1f);
                mRecyclerAdapter.addItems(XTAds);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ad_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.XTAd_list_recycler);
        // Pull-to-refresh reuses the last submitted search text.
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(mSearchTextFilter);
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));

        mRecyclerAdapter = new AdListRecyclerAdapter(this.getActivity(), false);
        mRecyclerAdapter.setItemClickListener(this);

        VelvetorSearchView searchView = view.findViewById(R.id.text_filter_search);
        // refresh uses its argument directly, so storing s afterwards does not change this query.
        // Later refreshes reuse it.
        searchView.setQuerySubmitListener((s)-> {
                refresh(s);
                mSearchTextFilter = s;
                hideKeyboard();
        });

        // Rows are separated by the divider drawable, which is resolved through the application
        // context and theme.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.divider_item, VelveTorApplication.getAppContext().getTheme()));
        mRecyclerView.addItemDecoration(itemDecorator);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        // Registers for push handling, which arrives at handleFragmentOnPushNotificationReceived.
        FirebaseInstanceService.subscribeForFragmentManagement(this);
    }

    /**
     * The listener is set on the AdListDataSource class rather than on an instance, so it is set
     * again before every reload.
     */
    public void refresh(String searchTextFilter) {
        AdListDataSource.setListener(this);
        // Reloads using the host activity's current ad type, not currentAdType.
        adViewModel.refresh(getCurrentAdType(), searchTextFilter);
    }

    @Override
    public void onClickInnerViewItem(int position, XTAd item, View view) {

    }

    @Override
    public void onClickItem(int position, XTAd item, View view) {
        // The injected callback takes priority and also skips the published-status check below.
        if (adClickedListener != null) {
            adClickedListener.onTapOnAd(item);
            return;
        }
        // Only published ads open a detail screen. Taps on other ads are ignored.
        if (item.status != XTAd.AdStatus.AdStatusPublished)
            return;
        // Requires the parent fragment to be a RootFragment. Otherwise the cast throws.
        Fragment adDetailFragment = AdDetailFragment.newInstance(item.getId());
        ((RootFragment) this.getParentFragment()).pushFragment(adDetailFragment, false);
    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onAdTypeChanged(AdType adType) {
        // Returns early when the stored type already equals the host's current type. Otherwise it
        // stores the new type and reloads with the current search text.
        if (currentAdType == getCurrentAdType().toInt()) {
            return;
        } else {
            currentAdType = adType.toInt();
        }
        AdListDataSource.setListener(this);
        adViewModel.refresh(adType, mSearchTextFilter);
    }

    @Override
    public void handleFragmentOnPushNotificationReceived(String badge, String category, String data) {
        // Push updates are handled only when this list's manager shows MyAdsListFragment on top.
        if (isFragmentVisibleToUser()) {
            try {
                JSONObject jObj = new JSONObject(data);
                // Only the "notification" category is read. Its JSON data must hold an int "type",
                // and only the two ad-expiring types trigger a reload. Malformed JSON is printed
                // and ignored.
                if (category.equals("notification")) {
                    int notificationType = jObj.getInt("type");
                    if (notificationType == XTNotification.NotificationType.AdExpiringInOneDay.getType() ||
                            notificationType == XTNotification.NotificationType.AdInShowcaseIsExpiringInOneDay.getType()) {
                        refresh(mSearchTextFilter);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Visible means the last fragment in the parent manager is a MyAdsListFragment. A fragment
     * that is not attached throws IllegalStateException, which yields false.
     */
    private boolean isFragmentVisibleToUser() {
        try {
            List<Fragment> fragments = getParentFragmentManager().getFragments();
            Fragment topFragment = fragments.get(fragments.size() - 1);
            return topFragment instanceof MyAdsListFragment;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The keyboard is hidden only when the activity has a focused view whose window token can be
     * used.
     */
    private void hideKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
