/*
 * Shows a searchable, pull-to-refresh list of follow links for one user, or with a null id when
 * none was passed. onViewCreated builds the recycler view and search field, then onActivityCreated
 * gets the view model, registers this fragment for data source loading callbacks, starts it with
 * the id and hands each paged list it emits to the adapter. Swipes, search submits and a cleared
 * query reload through the view model, and the loading callbacks decide whether the empty view
 * shows a search or a followers message. Taps open a profile or user detail screen, and popup
 * actions open the follower's ad list or toggle following through Client.
 */
package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTFollowLink;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.viewmodel.FollowerListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.base.PopupCallback;
import com.nordabex.velvetor.ui.profile.ProfileFragment;
import com.nordabex.velvetor.utils.Utils;

public class FollowersFragment extends RootFragment implements BaseRecyclerAdapterCallback<FollowLink>, PopupCallback, FinishedLoadingCallback, SearchView.OnQueryTextListener {
    public static final String TAG = "com.nordabex.velvetor.ui.list.FollowersFragment";
    private static final String UID_KEY = "__uid";
    private VelvetorLoadingRecyclerView mRecyclerView;
    private FollowerListRecyclerAdapter mRecyclerAdapter;
    private SearchView mSearchView;
    private Menu mMenu;
    private FollowerListViewModel followerListViewModel;
    /**
     * Tracks an empty first delivery: the first empty list sets it and is shown as is, and a
     * second empty list in a row clears it and brings up the empty view.
     */
    boolean notFirstTime = false;

    @Override
    public String getRootFragmentToolbarName() {
        return VelveTorApplication.getAppContext().getResources().getString(R.string.followers);
    }

    /**
     * A null uid leaves the key out, so onActivityCreated reads the default 0 back and turns it
     * into null again.
     */
    public static FollowersFragment newInstance(Long uid) {
        FollowersFragment fragment = new FollowersFragment();
        Bundle bundle = new Bundle();
        if (uid != null)
            bundle.putLong(UID_KEY, uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Search focus is cleared each time the screen starts so the field does not come back focused;
     * mSearchView is set in onViewCreated, which runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);

        mSearchView.clearFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        mMenu = menu;
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, mMenu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info:
                Utils utils = new Utils();
                InfoFragment infoFragment = InfoFragment.newInstance(getString(R.string.follower_info_box_title), getText(R.string.follower_info_box_message), null, null);
                utils.showInfo(infoFragment, this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishedLoading() {
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            Activity activity = Client.getInstance().getLastActivityDisplayed();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty query means a search found nothing, so the search message is
                    // used; otherwise the user simply has no followers.
                    if (mSearchView.getQuery().toString() != null && mSearchView.getQuery().toString().length() > 0) {
                        mRecyclerView.enableNoResult(activity.getResources().getString(R.string.no_results_default_search), null);
                    } else {
                        mRecyclerView.enableNoResult(activity.getResources().getString(R.string.no_results_followers), null);
                    }
                }
            });
        }
    }

    @Override
    public void onFinishedLoadingWithoutResult() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getLong returns 0 when the key is missing, so 0 stands for no user here and is passed to
        // the view model as null.
        Long uid = getArguments().getLong(UID_KEY);
        if (uid == 0)
            uid = null;
        followerListViewModel = ViewModelProviders.of(this).get(FollowerListViewModel.class);
        // The listener is set through a static call before init, so the loading callbacks of the
        // new data source reach this fragment.
        BasePageKeyedDataSource.setListener(this);
        followerListViewModel.init(uid);
        followerListViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<PagedList<FollowLink>>() {
            @Override
            public void onChanged(PagedList<FollowLink> ffAds) {
                if (mRecyclerView.isRefreshing())
                    mRecyclerView.setRefreshing(false);
                mRecyclerView.getListView().setAlpha(1.0f);

                // Example: the first load gives an empty list while the adapter is empty, so the
                // flag becomes true and the empty list is handed over without showing the empty
                // view; if the next delivery is empty too, the flag resets and onFinishedLoading
                // shows the empty view.
                if (ffAds.size() == 0 && mRecyclerAdapter.getItemCount() == 0 && notFirstTime == false) {
                    notFirstTime = true;
                    mRecyclerAdapter.addItems(ffAds);
                    return;
                } else if (ffAds.size() == 0 && mRecyclerAdapter.getItemCount() == 0 && notFirstTime == true) {
                    notFirstTime = false;
                    onFinishedLoading();
                    return;
                }
                mRecyclerAdapter.addItems(ffAds);

            }
        });

    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.follower_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.notification_recycler);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Falls back to Client's last displayed activity as the context when the fragment has no
        // activity.
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity()));

        mRecyclerAdapter = new FollowerListRecyclerAdapter();
        // The adapter reports item taps to onClickItem and popup menu choices to onClickPopup.
        mRecyclerAdapter.setFragment(this);
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerAdapter.setPopupClickListener(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        mSearchView = view.findViewById(R.id.follower_search);
        mSearchView.setOnQueryTextListener(this);
    }

    public void refresh() {
        // The listener is registered again before each reload so loading callbacks go to this
        // fragment; a null query reloads the list without a search filter.
        BasePageKeyedDataSource.setListener(this);
        followerListViewModel.refresh(null);
    }

    @Override
    public void onClickItem(int position, final FollowLink item, View view) {
        // A link whose follower is the logged-in user opens that user's own profile; any other
        // follower opens its detail screen.
        if (item.getFollowerId() == Long.valueOf(Client.getInstance().getUserId()).longValue()) {

            ProfileFragment profileFragment = ProfileFragment.newInstance();
            ((MainActivity) getActivity()).pushFragment(profileFragment);
        } else {
            RootFragment detail = UserDetailFragment.newInstance(item.getFollowerId());
            ((MainActivity) getActivity()).pushFragment(detail);
        }
    }

    @Override
    public void onClickInnerViewItem(int position, FollowLink item, View view) {

    }


    @Override
    public void onClickPopup(MenuItem menuItem, Object object) {
        final FollowLink link = (FollowLink) object;
        if (menuItem.getItemId() == R.id.follower_menu_showads) {
            // An AdListFragment already held by the child fragment manager under its class name is
            // reused; only when none is found is a new one built for this follower.
            AdListFragment contentFragment = (AdListFragment) getChildFragmentManager().findFragmentByTag(AdListFragment.class.getName());
            if (contentFragment == null) {
                contentFragment = AdListFragment.newInstance(link.getFollowerId(), link.follower);
            }

            ((MainActivity) getActivity()).pushFragment(contentFragment);
        } else if (menuItem.getItemId() == R.id.follower_menu_follow) {
            final User user = link.follower;
            // The action follows the user's current follow flag. Both paths refresh on success so
            // the list shows the new state; on failure only a toast appears and the list is left
            // as is. The toasts use the application context, so an answer that arrives after the
            // user left the screen still shows.
            if (user.hasFollow()) {
                Client.getInstance().removeFollowUser(link.getId(), new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getString(R.string.dont_follow_successfully, user.username), Toast.LENGTH_SHORT).show();
                        refresh();
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Client.getInstance().followUser(user, new NetworkCallback<XTFollowLink>() {
                    @Override
                    public void onSuccess(XTFollowLink result) {
                        Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getString(R.string.follow_successfully, user.username), Toast.LENGTH_SHORT).show();
                        refresh();
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        followerListViewModel.refresh(query);
        hideKeyboard();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.length() == 0)
            followerListViewModel.refresh(newText);
        return false;
    }

    private void hideKeyboard() {
        // Hiding the keyboard needs the window token of the focused view, so nothing happens when
        // no view has focus.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
