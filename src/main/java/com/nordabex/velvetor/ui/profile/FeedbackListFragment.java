/*
 * Shows a paged list of feedback entries with swipe to refresh. The view model is given the uid
 * passed to newInstance, or null when none was passed. onViewCreated builds the list and its
 * adapter. onActivityCreated turns the uid argument into that filter, registers this fragment as
 * the static loading listener, starts the view model and observes its item lists. The notFirstTime
 * flag makes the no-result text appear only when an empty list arrives twice in a row while the
 * adapter holds no rows.
 */
package com.nordabex.velvetor.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.viewmodel.FeedbackListViewModel;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class FeedbackListFragment extends RootFragment implements BaseRecyclerAdapterCallback<XTDeal>, FinishedLoadingCallback {

    public static final String TAG = "com.nordabex.velvetor.ui.profile.FeedbackListFragment";
    /**
     * Bundle key for the optional user id; the key is absent when newInstance gets null.
     */
    private static final String UID_KEY = "__uid";
    private FeedbackRecyclerAdapter mRecyclerAdapter;
    private VelvetorLoadingRecyclerView mRecyclerView;
    private FeedbackListViewModel feedbackViewModel;
    /**
     * Toggled by the item observer. It becomes true after one empty delivery to an empty adapter
     * and is reset by the next one.
     */
    boolean notFirstTime = false;
    @Override
    public String getRootFragmentToolbarName() {
        return VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_feedbacks);
    }

    public static FeedbackListFragment newInstance(final Long uid) {
        FeedbackListFragment fragment = new FeedbackListFragment();
        Bundle args = new Bundle();
        // Only a non-null uid is stored; a missing key reads back as 0 in onActivityCreated.
        if (uid != null)
            args.putLong(UID_KEY, uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart; onCreateOptionsMenu then clears the menu, so this screen shows no
        // toolbar actions.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public void onFinishedLoading() {
        // Reached from the item observer on a second empty delivery. The adapter check keeps the
        // no-result text hidden when rows are shown.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            mRecyclerView.enableNoResult(VelveTorApplication.getAppContext().getResources().getString(R.string.no_results_feedback), null);
        }
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getLong returns 0 for a missing key, so uid is never null here. newInstance(null) and
        // newInstance(0L) both end up as 0.
        final Long uid = getArguments().getLong(UID_KEY);
        final Long filteredUid;

        // A zero uid maps to a null filter. Example: newInstance(42L) gives a filteredUid of 42,
        // and newInstance(null) gives null.
        if (uid == 0) {
            filteredUid = null;
        } else {
            filteredUid = uid;
        }

        feedbackViewModel = ViewModelProviders.of(this).get(FeedbackListViewModel.class);
        // The listener is set before init, through a static method shared at class level; refresh
        // sets it again.
        BasePageKeyedDataSource.setListener(this);
        feedbackViewModel.init(filteredUid);
        // Observed with the view's lifecycle owner. onViewCreated has already set mRecyclerView
        // and mRecyclerAdapter by the time this runs.
        feedbackViewModel.getItems().observe(getViewLifecycleOwner(), items -> {
            if (mRecyclerView.isRefreshing()) mRecyclerView.setRefreshing(false);
            mRecyclerView.getListView().setAlpha(1);
            // Trace: the first empty list sent to an empty adapter sets the flag and passes the
            // empty list to the adapter. A second empty list clears the flag and calls
            // onFinishedLoading to show the no-result text. A list with items, or any list while
            // the adapter already has rows, just goes to the adapter and leaves the flag
            // unchanged.
            if (items.size() == 0 && mRecyclerAdapter.getItemCount() == 0 && notFirstTime == false) {
                notFirstTime = true;
                mRecyclerAdapter.addItems(items);
            } else if (items.size() == 0 && mRecyclerAdapter.getItemCount() == 0 && notFirstTime == true) {
                notFirstTime = false;
                onFinishedLoading();
            } else {

                mRecyclerAdapter.addItems(items);
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.feedback_recycler);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
        mRecyclerAdapter = new FeedbackRecyclerAdapter();
        DividerItemDecoration itemDecorator = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecorator);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    public void refresh() {
        // Registers this fragment as the listener again before asking the view model to reload.
        BasePageKeyedDataSource.setListener(this);
        feedbackViewModel.refresh();
    }

    public void onFinishLoadingWithError() {
    }

    public void onClickItem(int position, XTDeal item, View sharedView) {
    }

    public void onClickInnerViewItem(int position, XTDeal item, View sharedView) {
    }

}
