/*
 * Shows the accounts a given user follows as a searchable paged list with pull-to-refresh.
 * newInstance stores the user id in the arguments. onActivityCreated reads the id into the view
 * model and observes its paged list, handing each new list to the adapter that onViewCreated set
 * up with this fragment as its click listener. Reloads come from a swipe, a submitted or cleared
 * search, a follow change, a restored connection, or the fragment becoming the last one shown. The
 * data source reports back through FinishedLoadingCallback, and an empty message appears when
 * nothing came back.
 */
package com.nordabex.velvetor.ui.explore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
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
import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.datasource.FollowingDataSource;
import com.nordabex.velvetor.model.viewmodel.FollowingListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.utils.FollowTrackerHandler;
import com.nordabex.velvetor.utils.FragmentsUtils;
import com.nordabex.velvetor.utils.Utils;

public class FollowingFragment extends RootFragment
        implements
        BaseRecyclerAdapterCallback<FollowLink>,
        SearchView.OnQueryTextListener,
        FinishedLoadingCallback,
        ConnectionUtils.OnConnectionStatusListener,
        FollowTrackerHandler.OnFollowChangedListener {

    private final int DIALOG_REQUEST_CODE = 212;
    /**
     * Argument key under which newInstance stores the user id that onActivityCreated reads.
     */
    private static final String UID_KEY = "__uid";

    private SearchView mSearchView;
    private VelvetorLoadingRecyclerView mRecyclerView;
    private FollowingListViewModel mViewModel;

    private FollowingListRecyclerAdapter mRecyclerAdapter;

    /**
     * The user's id goes into the arguments, so each instance, and one the system recreates, lists
     * the accounts of its own user.
     */
    public static FollowingFragment newInstance(User user) {
        FollowingFragment fragment = new FollowingFragment();
        Bundle args = new Bundle();
        args.putLong(UID_KEY, user.getIdLong());
        fragment.setArguments(args);
        return fragment;
    }

    public FollowingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From this point, follow changes made elsewhere reach OnChanged, which reloads the list.
        FollowTrackerHandler.getInstance().addListener(this);
        // The connection listener is also added and removed in the onViewCreated callback as the
        // fragment becomes, or stops being, the last one shown.
        ConnectionUtils.getInstance().addConnectionStatusListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FollowTrackerHandler.getInstance().removeViewModel(this);
        ConnectionUtils.getInstance().removeConnectionStatusListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    @Override
    public void
    onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        mSearchView.clearFocus();
        // The menu is cleared first, so only the items from this fragment's info menu remain.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, menu);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(FollowingListViewModel.class);
        // The user id is read back from the arguments set by newInstance; requireArguments throws
        // if no arguments were set.
        mViewModel.init(null, String.valueOf(requireArguments().getLong(UID_KEY)));
        // Makes this fragment the receiver of the data source's load-end callbacks.
        FollowingDataSource.setListener(this);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, when
        // mRecyclerView would refer to a stale view.
        mViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<PagedList<FollowLink>>() {
            @Override
            public void onChanged(@Nullable PagedList<FollowLink> items) {
                if (mRecyclerView.isRefreshing()) {
                    mRecyclerView.setRefreshing(false);
                }

                mRecyclerView.getListView().setAlpha(1.0f);
                // The paged list goes to the adapter's differ, which compares it against the
                // previous list.
                mRecyclerAdapter.addItems(items);
            }
        });
    }

    @Override
    public void onFinishedLoading() {
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // The empty message appears only when the adapter holds no rows; otherwise the current
        // list stays on screen.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();

            // Update the search screen empty view
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSearchView.getQuery().toString() != null && mSearchView.getQuery().toString().length() > 0) {
                        // Search case
                        mRecyclerView.enableNoResult(getContext().getResources().getString(R.string.no_results_default_search), null);
                    } else {
                        // Default case
                        mRecyclerView.enableNoResult(getContext().getResources().getString(R.string.no_results_following), null);
                    }
                }
            });
        }
    }

    @Override
    public void onFinishLoadingWithError() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.following_fragment, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The callback fires as the fragment becomes or stops being the last one shown. When it is
        // last, it listens for connection changes again and calls connectionUp, which reloads the
        // list if a data source exists. Otherwise it stops listening. The null return satisfies
        // the callback's return type.
        FragmentsUtils.Companion.registerOnFragmentIsLast(this, 1, isLast -> {
            if(isLast)
            {
                ConnectionUtils.getInstance().addConnectionStatusListener(this);
                connectionUp();
            }
            else
            {
                ConnectionUtils.getInstance().removeConnectionStatusListener(this);
            }
            return null;
        });

        // Init The RecyclerView
        mRecyclerView = view.findViewById(R.id.explore_following_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mRecyclerAdapter = new FollowingListRecyclerAdapter();
        // Row taps come back to onClickItem in this fragment, and setFragment lets the adapter
        // open the follow menu dialog.
        mRecyclerAdapter.setItemClickListener(this);
        mRecyclerAdapter.setFragment(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        // Horizontal divider
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);

        // Init the search bar field
        mSearchView = view.findViewById(R.id.explore_following_search);
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onViewCreated, so the callback no longer runs for a
        // destroyed view.
        FragmentsUtils.Companion.deregisterOnFragmentIsLast(this);
    }

    /**
     * Refreshes the page
     */
    public void refresh() {
        // Re-registers this fragment for load-end callbacks before reloading, so the new load
        // reports back here.
        BasePageKeyedDataSource.setListener(this);
        mViewModel.refresh(null);
    }

    @Override
    public void onClickItem(int position, FollowLink item, View view) {
        // Opens the details of the followed account, not of the user whose list this is.
        RootFragment fragment = UserDetailFragment.newInstance(item.getFollowedId());
        MainActivity mainActivity = null;
        try
        {
            mainActivity = (MainActivity)requireActivity();
        }
        catch (IllegalStateException e)
        {
            // requireActivity throws when the fragment is detached, so the last activity displayed
            // is used instead.
            mainActivity = (MainActivity)Client.getInstance().getLastActivityDisplayed();
        }
        mainActivity.pushFragment(fragment);
    }

    @Override
    public void onClickInnerViewItem(int position, FollowLink item, View view) { }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The submitted text goes to the view model for a new load, and the keyboard is then
        // hidden.
        mViewModel.refresh(query);
        hideKeyboard();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only clearing the field reloads, passing the empty text; typing waits for a submit. For
        // example, going from "ab" to "" reloads the list, while going from "a" to "ab" does
        // nothing.
        if(newText.length()==0)
            mViewModel.refresh(newText);
        return false;
    }


    @Override
    public String getRootFragmentToolbarName() {
        try
        {
            // When the fragment is detached, requireContext throws and the title comes from the
            // application context instead.
            return requireContext().getResources().getString(R.string.following);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            return VelveTorApplication.getAppContext().getResources().getString(R.string.following);
        }
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        if(imm!=null) {
            View view = getActivity().getCurrentFocus();
            // The focused view supplies the window token; with no focused view, there is nothing
            // to hide.
            if (getActivity().getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void connectionUp() {
        // A restored connection does nothing until onViewCreated and onActivityCreated have set
        // the adapter and the view model, and a data source exists.
        if(mRecyclerAdapter!=null && mViewModel != null && mViewModel.hasDataSource()){
            refresh();
        }
    }

    @Override
    public void connectionDown() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_info:
                new Utils().showInfo(
                        InfoFragment.newInstance(
                                getString(R.string.following_info_box_title),
                                getText(R.string.following_info_box_message),
                                null,
                                null
                        ),
                        this);
                break;
        }
        // The superclass method is called even after the info item is handled, and its result is
        // what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnChanged(User user) {
        // Any follow change reloads the whole list, whichever user it concerns.
        refresh();
    }
}
