/*
 * Shows the user's notifications as a paged list inside an activity tab and opens the screen each
 * notification points to when it is tapped. onViewCreated builds the recycler and adapter, and
 * onActivityCreated then connects the view model's paged items to that adapter through a LiveData
 * observer, so the observer needs both views to exist. The static shouldRefreshNotifications flag
 * is set when an unread item is tapped, checked on the next options-menu build, and cleared by
 * refresh(). Pull-to-refresh, regained connection, becoming visible and new-follower pushes can
 * also trigger refresh.
 */
package com.nordabex.velvetor.ui.activity.notification;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.viewmodel.NotificationListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.ui.ViewPagerInnerFragment;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;
import com.nordabex.velvetor.ui.activity.activity.ActionsListFragment;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.ui.profile.ProfileFragment;
import com.nordabex.velvetor.utils.Utils;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Notification Fragment
 */

@SuppressWarnings("deprecation")
public class NotificationFragment extends ViewPagerInnerFragment implements BaseRecyclerAdapterCallback<XTNotification>, UpdateFragmentOnPushReceived, FinishedLoadingCallback, ConnectionUtils.OnConnectionStatusListener {

    public static final String TAG = "com.nordabex.velvetor.ui.activity.notification.NotificationFragment";

    private VelvetorLoadingRecyclerView mRecyclerView;
    private NotificationRecyclerAdapter mRecyclerAdapter;
    private NotificationListViewModel notificationViewModel;

    /**
     * Static, so every instance shares it: onClickItem sets it for an unread item,
     * onCreateOptionsMenu reads it to decide on a reload, and refresh clears it.
     */
    public static boolean shouldRefreshNotifications;


    public static NotificationFragment newInstance(){
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabling the menu here makes onCreateOptionsMenu run, and that method also sets the
        // title, performs any pending reload and registers the connection listener.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items left by other fragments before the info-box menu is inflated, so only its
        // info action remains.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, menu);

        // The last child fragment of the active container is taken as the one on top; this
        // fragment acts as shown only when that is the ActivityTabFragment with tab index 2
        // selected.
        List<Fragment> fragments = ((MainActivity) getActivity()).getActive().getChildFragmentManager().getFragments();
        if (fragments.get(fragments.size()-1) instanceof ActivityTabFragment) {
            ActivityTabFragment activityTabFragment = (ActivityTabFragment) fragments.get(fragments.size() - 1);
            if (activityTabFragment.getCurrentlySelectedTab() == 2) {
                connectionUp();
                ((MainActivity) requireActivity()).toolbarHandler.setTitle(getString(R.string.vc_title_notifications));

                if (shouldRefreshNotifications) {
                    // Redraws the rows the adapter already holds, then refresh reloads the data,
                    // which later reaches the adapter through the observer.
                    mRecyclerAdapter.notifyDataSetChanged();
                    refresh();
                }
            }
        }
        // Registered on each menu build and removed in onFragmentVisibilityChanged(false).
        ConnectionUtils.getInstance().addConnectionStatusListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_info) {
            InfoFragment infoFragment = InfoFragment.newInstance(getString(R.string.notifications_info_box_title), getText(R.string.notifications_info_box_message), null, null);
            // The item is still passed to super, so the return value is whatever the base class
            // returns.
            new Utils().showInfo(infoFragment, this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishedLoading() {
        // Runs when the data source reports that loading finished; an empty adapter switches the
        // list to its empty view with the notifications no-result text.
        if(mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            mRecyclerView.enableNoResult(getContext().getResources().getString(R.string.no_results_notifications), null);

        }
    }




    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so the same view model and its data survive configuration
        // changes of the fragment.
        notificationViewModel = ViewModelProviders.of(this).get(NotificationListViewModel.class);

        // The listener is held statically by the data source class, so it is set before the first
        // load here and set again in refresh before every reload.
        BasePageKeyedDataSource.setListener(this);
        notificationViewModel.init(false);
        // Bound to the view lifecycle, so updates stop when the view is destroyed; each emission
        // ends any pull-to-refresh spinner, hands the list to the adapter and makes the list fully
        // opaque again.
        notificationViewModel.getItems().observe(getViewLifecycleOwner(), items -> {
            if (mRecyclerView.isRefreshing())
                mRecyclerView.setRefreshing(false);

            mRecyclerAdapter.addItems(items);
            mRecyclerView.getListView().setAlpha(1);

        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout has to contain a view with id notification_recycler, because
        // onViewCreated looks it up.
        return inflater.inflate(R.layout.only_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.notification_recycler);
        mRecyclerView.setOnRefreshListener(this::refresh);
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));

        mRecyclerAdapter = new NotificationRecyclerAdapter();
        // Item taps come back to this fragment's onClickItem.
        mRecyclerAdapter.setItemClickListener(this);

        DividerItemDecoration itemDecorator = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecorator);


        mRecyclerView.setAdapter(mRecyclerAdapter);

        // Hands this fragment, which implements the push-update callback, to the push service.
        FirebaseInstanceService.subscribeForFragmentManagement(this);

    }

    /**
     * The new data arrives asynchronously through the observer set up in onActivityCreated, not as
     * a return value.
     */
    public void refresh(){
        shouldRefreshNotifications = false;
        BasePageKeyedDataSource.setListener(this);
        notificationViewModel.refresh();
    }

    @Override
    public void connectionUp() {
        // Null checks cover calls made before onViewCreated and onActivityCreated have run; the
        // item count check makes a regained connection reload only an empty list, so an adapter
        // with 0 items refreshes and one with 5 items is left alone.
        if (mRecyclerAdapter != null && notificationViewModel !=null && notificationViewModel.hasDataSource() && mRecyclerAdapter.getItemCount() <= 0) {
            refresh();
        }
    }

    @Override
    public void connectionDown() {

    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Override
    public void onFinishedLoadingWithoutResult() {

    }

    @Override
    public void onClickItem(int position, XTNotification itemClicked, View view) {
        // When the fragment is detached, the application context and the last displayed activity
        // are used instead; the network callbacks below use these locals rather than the fragment.
        Context context;
        MainActivity activity;
        if (getContext() == null) {
            context = VelveTorApplication.getAppContext();
        } else
            context = getContext();

        if (getActivity() == null) {
            activity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
        } else {
            activity = (MainActivity) getActivity();
        }

        // A missing read date means unread: the server is told to mark it read and the result is
        // ignored, while the flag makes the next menu build reload the list.
        if (itemClicked.date_read == null) {
            shouldRefreshNotifications = true;
            Client.getInstance().setNotificationRead(itemClicked.getId(), new NetworkCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {}
                @Override
                public void onFailure(NetworkError err) {}
            });
        }

        // NavigatorExpiringInOneDay opens the profile without any request, and each of the other
        // handled types first fetches the current object and opens its screen on success; any type
        // not listed does nothing.
        switch (itemClicked.type) {
            case NavigatorExpiringInOneDay:
                activity.pushFragment(ProfileFragment.newInstance());
                break;
            case AdExpiringInOneDay:
            case AdInShowcaseIsExpiringInOneDay:
                Client.getInstance().getMyAdExpired(itemClicked.ad.getId(), false, new NetworkCallback<XTAd>() {
                    @Override
                    public void onSuccess(XTAd result) {
                        AdDetailFragment fragment = AdDetailFragment.newInstance(result);
                        fragment.setAd(result);
                        activity.pushFragment(fragment);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        // A failure shows the no-internet message while offline, otherwise the
                        // item-removed message.
                        if (!ConnectionUtils.getInstance().hasConnection())
                            Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, context.getResources().getString(R.string.item_removed), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case YouHaveANewFollower:
                // The detail fragment is created before the request and receives the user only
                // after the request succeeds.
                Fragment userFragment = UserDetailFragment.newInstance(itemClicked.sender.getIdLong());

                Client.getInstance().getUserById(itemClicked.sender.getIdLong(), false, new NetworkCallback<User>() {
                    @Override
                    public void onSuccess(User result) {
                        ((UserDetailFragment) userFragment).setUser(result);
                        activity.pushFragment(userFragment);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        // Only a 404 shows a message; all other failures are silent.
                        if (err.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                            Toast.makeText(context, context.getString(R.string.user_not_found), Toast.LENGTH_LONG).show();
                        }

                    }
                });
                break;
            case AdInYourFavoritesIsExpiringInOneDay:
                Client.getInstance().getAdById(itemClicked.ad.getId(), false, false, new NetworkCallback<XTAd>() {
                    @Override
                    public void onSuccess(XTAd result) {

                        AdDetailFragment fragment = AdDetailFragment.newInstance(result);
                        fragment.setAd(result);
                        activity.pushFragment(fragment);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        if (!ConnectionUtils.getInstance().hasConnection())
                            Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, context.getResources().getString(R.string.item_removed), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case AdInDealExpiringInOneDay:
                // A deal notification opens the deal's action list rather than an ad detail
                // screen.
                Client.getInstance().getDealById(itemClicked.deal.getId(), new NetworkCallback<XTDeal>() {
                    @Override
                    public void onSuccess(XTDeal result) {
                        ActionsListFragment fragment = ActionsListFragment.newInstance(result);
                        activity.pushFragment(fragment);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        if (!ConnectionUtils.getInstance().hasConnection())
                            Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, context.getResources().getString(R.string.item_removed), Toast.LENGTH_LONG).show();
                    }
                });
                break;

        }
    }

    @Override
    public void onClickInnerViewItem(int position, XTNotification itemClicked, View view) {

    }

    @Override
    public void handleFragmentOnPushNotificationReceived(String badge, String category, String target) {
        // Pushes are ignored while the fragment is hidden; the target is parsed as JSON, and a
        // refresh happens only for category "notification" whose integer "type" matches the
        // new-follower type, both sides compared as strings.
        if (isVisibleToUser()) {
            try {
                JSONObject jsonData = new JSONObject(target);

                if (category.equals("notification")) {
                    String notificationTypeString = jsonData.getInt("type") + "";
                    if (notificationTypeString.equals(XTNotification.NotificationType.YouHaveANewFollower.getType() + ""))
                        refresh();

                }

            } catch (JSONException e) {
                // Malformed JSON or a missing "type" key ends up here, and only the stack trace is
                // printed.
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFragmentVisibilityChanged(boolean visible) {
        // Becoming visible reloads an empty list through connectionUp; becoming hidden stops
        // connection updates until the next menu build registers again.
        if (visible) {
            connectionUp();
        } else {
            ConnectionUtils.getInstance().removeConnectionStatusListener(this);
        }
    }
}
