/*
 * Shows previously used videos in a two-column grid fed by PreviouslyUsedVideosViewModel. The data
 * source reports loading results back through a static listener that this fragment registers and
 * removes. The loading dialog is shown when the view is created and when a refresh delivers items,
 * and the finished-loading callbacks dismiss it. A video picked from the grid, or from the
 * VideoChoiceWizard opened by the new-video button, goes to the callback given to newInstance,
 * followed by a back press. onViewCreated builds the list and adapter before onActivityCreated
 * starts observing items.
 */
package com.nordabex.velvetor.xtvideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;

import com.nordabex.velvetor.LoadingDialog;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.model.datasource.PreviouslyUsedVideosDataSource;
import com.nordabex.velvetor.model.viewmodel.PreviouslyUsedVideosViewModel;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.list.DefaultGridSpacingItemDecoration;
import com.nordabex.velvetor.ui.list.MyVideosRecyclerAdapter;
import com.nordabex.velvetor.ui.sell.SellActivity;
import com.nordabex.velvetor.utils.Utils;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

public class MyVideosFragment extends VideoWizardFragment implements BaseRecyclerAdapterCallback<XTVideo>, FinishedLoadingCallback, VideoClickCallback {

    private final String TAG = MyVideosFragment.class.getSimpleName();

    /**
     * Callback given to newInstance() for this instance; null when the system recreated the
     * fragment.
     */
    private VideoClickCallback mCallback;

    // Recycler view adapter
    private MyVideosRecyclerAdapter mRecyclerAdapter;

    // Recycler View
    public VelvetorLoadingRecyclerView mRecyclerView;

    // View Model
    private PreviouslyUsedVideosViewModel viewModel;

    // Columns
    private final int columns = 2;
    private AppCompatButton buttonNew;
    private XTAppCompatImageView infoBox;
    private XTAppCompatImageView backArrow;

    // Loading dialog
    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();

    public MyVideosFragment() {
        // Required empty public constructor
    }

    /**
     * The callback is kept in a field rather than in the arguments bundle, which stays empty.
     */
    public static MyVideosFragment newInstance(VideoClickCallback mCallback) {
        Bundle args = new Bundle();
        MyVideosFragment fragment = new MyVideosFragment();
        fragment.mCallback = mCallback;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onFinishedLoading() {
        loadingDialog.dismiss();
    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        loadingDialog.dismiss();
        // The empty view is shown only when no items were ever added. A load that returns nothing
        // after earlier results keeps the list that is already there.
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();
            mRecyclerView.enableNoResult(VelveTorApplication.getAppContext().getResources().getString(R.string.no_results_my_videos), R.drawable.ic_library_video);
        }
    }

    @Override
    public void onFinishLoadingWithError() {
        loadingDialog.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so the same view model and its items survive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(PreviouslyUsedVideosViewModel.class);
        // The data source holds a single static listener, so the fragment that registered last
        // gets the callbacks; onDestroyView clears it.
        PreviouslyUsedVideosDataSource.setListener(this);
        viewModel.init();
        // Observes with the view's lifecycle, so deliveries stop after onDestroyView, when
        // mRecyclerView and the adapter go with the view.
        viewModel.getItems().observe(getViewLifecycleOwner(), items -> {
            // A delivery that arrives during a pull-to-refresh replaces the swipe indicator with
            // the loading dialog, and the finished-loading callbacks then dismiss it.
            if (mRecyclerView.isRefreshing()) {
                loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
                mRecyclerView.setRefreshing(false);
            }

            mRecyclerView.getListView().setAlpha(1);
            // Each delivered list is passed to the adapter through addItems.
            mRecyclerAdapter.addItems(items);
        });
    }

    @Override
    public void onDestroyView() {
        // The static listener is cleared before the view goes, so the data source cannot call back
        // into a destroyed view.
        PreviouslyUsedVideosDataSource.setListener(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_videos_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show spinner
        loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());

        // Add inner button info dialog box
        infoBox = view.findViewById(R.id.previously_used_videos_toolbar_info);
        // Opens an InfoFragment with a title and message only, with no icon or action, through
        // Utils.showInfo.
        infoBox.setOnClickListener((View clickedView) -> {
            InfoFragment fragment = InfoFragment.
                    newInstance(getString(R.string.vc_myvideos_title),
                            getText(R.string.my_videos_info_box_message),
                                    null,
                                        null);
            new Utils().showInfo(fragment, MyVideosFragment.this);
        });

        // Add inner button back toolbar
        backArrow = view.findViewById(R.id.previously_used_videos_toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the activity inherited from VideoWizardFragment.
                activity.onBackPressed();
            }
        });

        buttonNew = view.findViewById(R.id.previously_used_videos_new_video);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                VideoChoiceWizard videoChoiceWizard;
                // A video chosen in the wizard follows the same path as onVideoClick: it is
                // forwarded when a callback exists, and then a back press follows.
                videoChoiceWizard = VideoChoiceWizard.newInstance(new VideoClickCallback() {
                    @Override
                    public void onVideoClick(XTVideo video) {
                        if (mCallback != null) {
                            mCallback.onVideoClick(video);
                        }
                        activity.onBackPressed();
                    }
                });
                videoChoiceWizard.setParent(MyVideosFragment.this);

                // In MainActivity the wizard is pushed onto the active fragment; any other host
                // has to be a SellActivity, or the cast fails.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).getActive().pushFragment(
                            videoChoiceWizard,
                            true);
                }
                else {
                    ((SellActivity) activity).pushFragment(
                            videoChoiceWizard);
                }
            }
        });

        mRecyclerView = view.findViewById(R.id.previously_used_videos_recycler);
        // Pull-to-refresh reloads through the view model, and the next delivery is handled by the
        // observer in onActivityCreated.
        mRecyclerView.setOnRefreshListener(this::refresh);
        // Uses the same column count of 2 that createList gives the spacing decoration and the
        // adapter.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(layoutManager);

        createList();
    }

    /**
     * Sets up the grid decoration and the adapter for the same number of columns, and routes the
     * adapter's video taps to onVideoClick.
     */
    private void createList() {
        mRecyclerView.addItemDecoration(new DefaultGridSpacingItemDecoration(mRecyclerView, columns, getActivity()));

        mRecyclerAdapter = new MyVideosRecyclerAdapter();
        mRecyclerAdapter.setParent(this);
        mRecyclerAdapter.setColumns(columns);
        mRecyclerAdapter.setVideoClickCallback(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    private void refresh() {
        viewModel.refresh();
    }

    /**
     * Item and inner-view clicks are ignored here; a selection comes in through onVideoClick
     * instead.
     */
    @Override
    public void onClickInnerViewItem(int position, XTVideo item, View innerView) {
        // Do nothing
    }

    @Override
    public void onClickItem(int position, XTVideo item, View viewClicked) {
       // Do nothing
    }

    @Override
    public String getRootFragmentToolbarName() {
        return "";
    }

    /**
     * Forwards the tapped video only when a callback exists, which is not the case after system
     * recreation, and then triggers a back press either way.
     */
    @Override
    public void onVideoClick(XTVideo video) {
        if (mCallback != null) {
            mCallback.onVideoClick(video);
        }
        activity.onBackPressed();
    }
}
