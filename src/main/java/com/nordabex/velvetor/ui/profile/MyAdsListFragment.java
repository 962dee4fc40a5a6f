/*
 * Shows a user's ads in a swipe-refreshable list backed by MyAdsListViewModel, with a search box
 * and a published/expired filter that both re-query through refresh. The order of lifecycle calls
 * matters. onCreate reads the chat flag and the ad type. onViewCreated builds the views, sets the
 * default condition and creates the adapter. onActivityCreated then initialises the view model and
 * feeds its items to that adapter, so the recycler view and adapter must exist before the observer
 * fires. The setIsFrom setters must run before onCreate. Taps, popup actions, deletions, pushes,
 * ad type switches and resume all lead back to a view model refresh that uses the current
 * condition and search text.
 */
package com.nordabex.velvetor.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.MyAdsPickerConditions;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.model.datasource.MyAdsListDataSource;
import com.nordabex.velvetor.model.viewmodel.MyAdsListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.AdClickedCallback;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.OnBackPressed;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.VelvetorSearchView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.base.PopupCallback;
import com.nordabex.velvetor.ui.list.AdListRecyclerAdapter;
import com.nordabex.velvetor.ui.list.DeleteMyAdCallback;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.ui.picker.PickerDialogInterface;
import com.nordabex.velvetor.ui.purchase.ShowcaseAdDialogFragment;
import com.nordabex.velvetor.ui.sell.SellFragment;
import com.nordabex.velvetor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment that represents the layout for the list of My Ads.
 */
public class MyAdsListFragment extends AdTypeListenerFragment
        implements BaseRecyclerAdapterCallback<XTAd>, PopupCallback<XTAd>,
        UpdateFragmentOnPushReceived, FinishedLoadingCallback, OnBackPressed, DeleteMyAdCallback {
    /**
     * Also used as the tag when the filter picker dialog is shown.
     */
    public static final String TAG = MyAdsListFragment.class.getName();

    /**
     * Argument keys written by the factories; the area and chat keys are read back in
     * onActivityCreated and onCreate.
     */
    private static final String UID_KEY = "__uid";
    private static final String AREAID_KEY = "__areaid";
    private static final String FROM_CHAT_KEY = "__fromchat";

    private AppCompatTextView mActiveOrExpiredFilterText;
    /**
     * Current filter. Id 0 is the published filter, and id 1 marks the detail screen as opened for
     * an expired ad. It is null until onViewCreated sets id 0.
     */
    private MyAdsPickerConditions condition;
    private VelvetorLoadingRecyclerView mRecyclerView;
    private MyAdsListViewModel adViewModel;
    private AdListRecyclerAdapter mRecyclerAdapter;
    /**
     * Last submitted search text; null until the user submits a query. Every refresh passes it on
     * unchanged.
     */
    private String mSearchTextFilter;
    /**
     * These flags are set only through the setters below, not through the arguments bundle, so a
     * fragment rebuilt through the empty constructor starts with both false.
     */
    private boolean isFromQuoteAdTabFragment = false;
    private boolean isFromShowcaseAreaFragment = false;
    private AdType forcedAdType;
    /**
     * Per instance; read from the arguments set by the factory that built this list.
     */
    private boolean isListFromChat;
    /**
     * Filled from the arguments in onActivityCreated; when non-null, tapping a published ad opens
     * the showcase dialog instead of the detail screen.
     */
    private XTGeoarea geoArea;
    boolean notFirstTime = false;
    /**
     * Int form of the ad type this list was built for, compared with the activity's current type
     * to decide whether to restore the switch or refetch.
     */
    private int currentAdType = 0;
    /**
     * When set, this callback takes over every ad tap and the default navigation is skipped.
     */
    AdClickedCallback adClickedListener;

    /**
     * User can set the listener when ad is clicked.
     *
     * @param callBack the listener's class
     */
    public void setAdTappedCallBack(AdClickedCallback callBack) {
        adClickedListener = callBack;
    }

    /**
     * Required empty public constructor.
     */
    public MyAdsListFragment() {

    }

    /**
     * Factory method that produces a new instance of the fragment for the given geo area and
     * user.
     *
     * @param otherUserId the user id of the user whose ads must be displayed; may be null
     * @param geoArea     the geoArea for which the ads must be displayed; may be null
     * @return the built fragment
     */
    public static MyAdsListFragment newInstance(Long otherUserId,
                                                XTGeoarea geoArea) {
        MyAdsListFragment fragment = new MyAdsListFragment();
        Bundle args = new Bundle();
        // A missing user id or area is left out of the bundle rather than stored;
        // onActivityCreated turns a missing area key into a null geoArea.
        if (otherUserId != null) {
            args.putLong(UID_KEY, otherUserId);
        }
        if (geoArea != null) {
            args.putParcelable(AREAID_KEY, geoArea);
        }
        // This list is not built from chat.
        args.putBoolean(FROM_CHAT_KEY, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory method that produces a new instance of the fragment for the given user Id from Chat.
     *
     * @param userId the user id of the user whose ads must be displayed
     * @return the built fragment
     */
    public static MyAdsListFragment newInstance(long userId, boolean isFromChat) {
        // No geo area is stored here, so taps on published ads in this list go to the detail
        // screen.
        MyAdsListFragment fragment = new MyAdsListFragment();
        Bundle args = new Bundle();
        args.putLong(UID_KEY, userId);
        args.putBoolean(FROM_CHAT_KEY, isFromChat);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * It initializes flag that identifies this fragment as loaded from a QuoteAdTabFragment.
     * In this case:
     * the info menu is not displayed;
     * a white background is displayed behind the list of ads.
     */
    public void setIsFromQuoteAdTabFragment() {
        this.isFromQuoteAdTabFragment = true;
    }

    /**
     * It initializes flag that identifies this fragment as loaded from a {@link com.nordabex.velvetor.ui.purchase.ShowcaseAreaFragment}.
     * In this case:
     * the given AdType is forced;
     * in actionbar we label the page with products or services title as per AdType;
     * the filter header is not displayed.
     */
    public void setIsFromShowcaseAreaFragment(AdType adType) {
        this.isFromShowcaseAreaFragment = true;
        forcedAdType = adType;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requested on every start so onCreateOptionsMenu runs and can reapply this list's ad type
        // to the activity's switch.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments count as not from chat.
        isListFromChat = getArguments() != null && getArguments().getBoolean(FROM_CHAT_KEY, false);
        // In showcase mode forcedAdType must already be set, or this dereference fails. Otherwise
        // the activity's current type is captured; for example, a showcase list forced to PRODUCT
        // stores PRODUCT's int.
        currentAdType = (isFromShowcaseAreaFragment) ?
                forcedAdType.toInt() : getCurrentAdType().toInt();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes any items already in the menu, so at most the info item from this
        // list remains.
        menu.clear();
        if (!isFromQuoteAdTabFragment) {
            inflater.inflate(R.menu.menu_info_box, menu);
        }

        // The host must be a MainActivity for these casts. Showcase lists force the switch to the
        // fixed type and title the toolbar products or services. Other lists switch the activity
        // back if its type has drifted from the one this list was built for.
        if (isFromShowcaseAreaFragment) {
            ((MainActivity) getActivity()).getAdTypeSwitchContentManager()
                    .manualChangeToAdType(forcedAdType.toInt());
            ((MainActivity) getActivity()).toolbarHandler
                    .setTitleDisablingAdSwitch(getString(forcedAdType == AdType.PRODUCT ?
                            R.string.products :
                            R.string.services));
        } else if (getCurrentAdType().toInt() != currentAdType) {
            //restoring the AdType of this list
            ((MainActivity) getActivity()).getAdTypeSwitchContentManager()
                    .manualChangeToAdType(currentAdType);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item is inflated only outside the quote tab, so this check mirrors
        // onCreateOptionsMenu.
        if (!isFromQuoteAdTabFragment) {
            if (item.getItemId() == R.id.action_info) {
                InfoFragment fragment = InfoFragment.newInstance(
                        getString(R.string.my_ads_info_box_title),
                        getText(R.string.my_ads_info_box_message),
                        null, null);
                Utils utils = new Utils();

                utils.showInfo(fragment, this);
            }
        }
        // The result comes from the superclass even when the info screen was shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // Acts only when the adapter holds no rows. Without search text, a showcase list gets its
        // own message, and otherwise condition id 0 gives the published message and any other id
        // the expired-and-renewable one. With search text both texts are null. condition must be
        // set here, which onViewCreated does before any load.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            if (mSearchTextFilter == null || mSearchTextFilter.isEmpty()) {
                if (isFromShowcaseAreaFragment) {
                    mRecyclerView.enableNoResult(VelveTorApplication.getAppContext().getResources().getString(R.string.no_results_my_ads_available_for_showcase), null);
                } else {
                    mRecyclerView.enableNoResult(VelveTorApplication.getAppContext().getResources().getString(condition.getIdInt() == 0 ? R.string.no_results_my_ads_published : R.string.no_results_my_ads_expired_and_renewable), null);
                }
            } else {
                mRecyclerView.enableNoResult(null, null);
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
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Needs arguments set by one of the factories; getArguments would be null for a fragment
        // built through the empty constructor alone.
        if (args.containsKey(AREAID_KEY)) {
            geoArea = args.getParcelable(AREAID_KEY);
        } else {
            geoArea = null;
        }
        adViewModel = ViewModelProviders.of(this).get(MyAdsListViewModel.class);
        // Hands this fragment, a FinishedLoadingCallback, to the data source's static listener;
        // onAdTypeChanged repeats the call.
        MyAdsListDataSource.setListener(this);
        adViewModel.setNotInShowcase(isFromShowcaseAreaFragment);
        AdType adType = isFromShowcaseAreaFragment ? forcedAdType : getCurrentAdType();
        // The user id comes from the logged-in Client. A default id-0 condition is built if
        // onViewCreated has not set one.
        adViewModel.init(adType,
                Long.valueOf(Client.getInstance().getUserId()),
                condition == null ? new MyAdsPickerConditions(0, getContext()) : condition);

        // Observed through the view lifecycle owner, so the observer is removed with the view.
        // Each emission stops the refresh spinner, restores full opacity and hands the items to
        // the adapter.
        adViewModel.getItems().observe(getViewLifecycleOwner(), item -> {
            if (mRecyclerView.isRefreshing()) {
                mRecyclerView.setRefreshing(false);
            }
            mRecyclerView.getListView().setAlpha(1f);
            mRecyclerAdapter.addItems(item);
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_ads_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActiveOrExpiredFilterText = view.findViewById(R.id.myads_filter_text);
        ((VelvetorSearchView) view.findViewById(R.id.text_filter_search)).setQuerySubmitListener(new VelvetorSearchView.QueryListener() {
            @Override
            public void onQuerySubmit(String query) {
                // refresh runs before the field is updated but receives the query directly, so the
                // new text is used; later refreshes read it from the field.
                refresh(query);
                mSearchTextFilter = query;
                hideKeyboard();
            }
        });
        // Label and condition start together at the published filter (id 0). This runs on every
        // view creation, so a filter picked earlier goes back to published when the view is
        // rebuilt.
        mActiveOrExpiredFilterText.setText(R.string.show_only_published);
        condition = new MyAdsPickerConditions(0, getContext());
        View b = view.findViewById(R.id.myads_filter_container);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPicker(mActiveOrExpiredFilterText);
            }
        });
        // Chat and showcase lists hide the whole filter row, so their condition stays at
        // published.
        if (isListFromChat || isFromShowcaseAreaFragment) {
            view.findViewById(R.id.myads_filter_container_parent).setVisibility(View.GONE);
        }
        mRecyclerView = view.findViewById(R.id.myads_list_recycler);
        // Lists inside the quote tab get a white background.
        if (isFromQuoteAdTabFragment) {
            mRecyclerView.setBackgroundColor(view.getContext().getResources().getColor(R.color.velvetorWhite));
        }
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh keeps the last submitted search text.
                refresh(mSearchTextFilter);

            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
        DividerItemDecoration divider =
                new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // The divider drawable is resolved with the application's resources and theme rather than
        // the fragment's context.
        divider.setDrawable(ResourcesCompat.getDrawable(
                VelveTorApplication.getAppContext().getResources(),
                R.drawable.divider_item, VelveTorApplication.getAppContext().getTheme()));

        createList(divider);
        // Subscribes this fragment, an UpdateFragmentOnPushReceived, with the push service so that
        // handleFragmentOnPushNotificationReceived can reach it.
        FirebaseInstanceService.subscribeForFragmentManagement(this);
    }

    /**
     * Create the list.
     *
     * @param divider the divider for the list
     */
    private void createList(DividerItemDecoration divider) {
        // The second argument is false only for chat lists. This fragment is registered as the
        // item click, delete and popup listener, which drives onClickItem, onDeleteMyAd and
        // onClickPopup below.
        mRecyclerAdapter = new AdListRecyclerAdapter(getActivity(), !isListFromChat);
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerAdapter.setDeleteListener(this);
        mRecyclerAdapter.setPopupClickListener(this);
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    /**
     * This will invalidate all data and re-fetch from the server with the new refreshed items.
     *
     * @param textFilter the text in the search bar
     */
    public void refresh(String textFilter) {
        // Showcase lists always refresh with the forced type; the others map currentAdType back
        // through AdType.fromId. The text filter may be null.
        adViewModel.refresh(isFromShowcaseAreaFragment ? forcedAdType : AdType.fromId(currentAdType), condition, textFilter);
    }

    @Override
    public void onClickItem(int position, XTAd item, View view) {

        // The callback for click must be fired only if a callback was previously set (see setAdTappedCallBack)
        if (adClickedListener != null) {
            adClickedListener.onTapOnAd(item);
        } else {
            // Without a callback, only published ads react to taps; any other status returns here.
            if (!XTAd.AdStatus.AdStatusPublished.equals(item.status)) {
                return;
            }

            // With a geoarea the click opens a ShowcaseAdDialogFragment,
            // otherwise it opens the AdDetailFragment.
            if (geoArea != null) {
                ShowcaseAdDialogFragment showcaseAdDialogFragment = ShowcaseAdDialogFragment.newInstance(item, geoArea, false);
                showcaseAdDialogFragment.setIsAdFromShowcaseAreaFragment();
                showcaseAdDialogFragment.show(getChildFragmentManager(),
                        ShowcaseAdDialogFragment.class.getName());
                return;
            }

            // The detail screen is pushed on the parent, which must be a RootFragment. Condition
            // id 1 tells the detail that the ad came from the expired filter.
            AdDetailFragment fragment = AdDetailFragment.newInstance(item.getId().longValue());
            if (condition != null) {
                fragment.isMyAdExpired(condition.getIdInt() == 1);
            }
            ((RootFragment) this.getParentFragment()).pushFragment(fragment, false);
        }
    }

    @Override
    public void onClickInnerViewItem(int position, XTAd item, View innerView) {

    }

    @Override
    public void onClickPopup(android.view.MenuItem menuItem, XTAd ad) {
        // Only delete and edit are handled; other popup items do nothing.
        switch (menuItem.getItemId()) {
            case R.id.XTAd_item_menu_delete:
                closeAd(ad);
                break;
            case R.id.XTAd_item_menu_edit:
                // SellFragment opens only after the tag request succeeds; on failure an error
                // message is shown.
                Client.getInstance().getTagsByAdId(ad.getId(), new NetworkCallback<ListResponse<XTTag>>() {

                    @Override
                    public void onSuccess(ListResponse<XTTag> result) {
                        SellFragment fragmentSell;
                        ArrayList<String> tagsIds = new ArrayList<>();
                        if (result.getItems().size() > 0) {
                            fragmentSell = SellFragment.newInstance(ad.getId().longValue());
                            ((MainActivity) getActivity()).pushFragment(fragmentSell);
                        } else {
                            fragmentSell = SellFragment.newInstance(ad.getId().longValue());
                            ((MainActivity) getActivity()).pushFragment(fragmentSell);
                        }
                    }

                    @Override
                    public void onFailure(NetworkError error) {
                        // Network errors become a short toast with the text from
                        // Client.matchError.
                        Toast.makeText(getContext(), Client.matchError(getContext(), error), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Close an Ad, switch the status from published to closed.
     *
     * @param ad the ad to close
     */
    private void closeAd(final XTAd ad) {
        String body = getString(R.string.ad_delete_confirm_body);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.ad_delete_confirm_title)
                .setMessage(body)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.DELETE_AD_AD_LIST);
                                // The loading indicator is started on the last displayed activity
                                // with the DELETE_AD_AD_LIST tag. Success and failure both stop it
                                // with the same tag, so it does not stay on after either outcome.
                                Client.getInstance().closeAd(ad, new NetworkCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        // After the ad is closed, the list is refetched with the
                                        // current filter and search text.
                                        adViewModel.refresh(getCurrentAdType(), condition, mSearchTextFilter);
                                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.DELETE_AD_AD_LIST);
                                    }

                                    @Override
                                    public void onFailure(NetworkError error) {
                                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.DELETE_AD_AD_LIST);
                                        Toast.makeText(getContext(), Client.matchError(getContext(), error), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onAdTypeChanged(AdType adType) {
        notFirstTime = false;
        // Returns early when the stored type already equals the activity's type. For example, a
        // list built for type 0 sees the switch go to 1, stores 1, re-registers with the data
        // source and refetches. A later call while the activity is still on 1 returns here.
        if (currentAdType == getCurrentAdType().toInt()) {
            return;
        }
        currentAdType = adType.toInt();

        MyAdsListDataSource.setListener(this);
        adViewModel.refresh(getCurrentAdType(), condition, mSearchTextFilter);
    }

    @Override
    public void handleFragmentOnPushNotificationReceived(String option, String type, String target) {
        //check if we are in the the correct fragment
        if (isFragmentVisibleToUser()) {
            try {
                //convert jsonString target to jsonObject
                JSONObject valuesJson = new JSONObject(target);
                //then we check if the push is of the correct type
                if (type.equals("notification")) {


                    // Only the two one-day-expiry notification types trigger a refresh. A missing
                    // or non-integer type field throws JSONException, which is caught and printed.
                    int type_value = valuesJson.getInt("type");
                    if (type_value == XTNotification.NotificationType.AdExpiringInOneDay.getType() || type_value == XTNotification.NotificationType.AdInShowcaseIsExpiringInOneDay.getType())
                        this.refresh(mSearchTextFilter);

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show a picker to filter the ads for active or expired.
     *
     * @param myadsFilterText the text to filter
     */
    private void showFilterPicker(final AppCompatTextView myadsFilterText) {
        // When no condition exists, the literal NOT INIT is sent as the initial selection;
        // otherwise the current condition id preselects its entry.
        MyAdsFilterPickerDialog myads = MyAdsFilterPickerDialog.newInstance(condition == null ? "NOT INIT" : condition.getId());
        myads.setCallback(new PickerDialogInterface<MyAdsPickerConditions>() {
            @Override
            public void onPositiveButton(MyAdsPickerConditions itemClicked) {
                // Confirming a choice updates the label and the condition, then refetches with the
                // last search text.
                myadsFilterText.setText(itemClicked.getValue());
                condition = itemClicked;
                refresh(mSearchTextFilter);
            }
        });
        // The options come from MyAdsPickerConditions and are handed to the dialog after show has
        // been called.
        List<MyAdsPickerConditions> ls = MyAdsPickerConditions.getConditions(VelveTorApplication.getAppContext());
        myads.show(getParentFragmentManager(), TAG);
        myads.setData(ls);
    }

    /**
     * Return a boolean indicating whether is visible or not the fragment
     *
     * @return visible or not the fragment
     */
    private boolean isFragmentVisibleToUser() {

        try {
            // Only the type of the last fragment in the parent manager is checked, so any
            // MyAdsListFragment on top counts, not just this instance. getParentFragmentManager
            // throws IllegalStateException when the fragment is not attached, and that case
            // returns false.
            List<Fragment> lfm = getParentFragmentManager().getFragments();
            return (lfm.get(lfm.size() - 1) instanceof MyAdsListFragment);
        } catch (IllegalStateException E) {
            E.printStackTrace();
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adViewModel stays null until the first onActivityCreated. After that, each resume
        // refetches with the last search text.
        if (adViewModel != null) {
            this.refresh(mSearchTextFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDeleteMyAd() {
        // After the adapter reports a deletion, the list is refetched with the current filter and
        // search text.
        this.refresh(mSearchTextFilter);
    }

    @Override
    public boolean backPressed() {
        // Returning false leaves back handling to the caller.
        return false;
    }

    /**
     * Close the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped when nothing has focus, because the window token is taken from the focused view.
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
