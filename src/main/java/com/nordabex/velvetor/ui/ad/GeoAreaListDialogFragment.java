/*
 * Dialog that lists geo areas from the paged list of GeoAreaListViewModel and passes the tapped
 * area to a GeoAreaInterface callback before closing. onViewCreated builds the list and its
 * adapter. onActivityCreated is called after it, starts the view model and feeds each new
 * PagedList into the adapter. The callback comes only from setCallback and is not kept in the
 * arguments.
 */
package com.nordabex.velvetor.ui.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.model.viewmodel.GeoAreaListViewModel;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;

public class GeoAreaListDialogFragment extends DialogFragment implements BaseRecyclerAdapterCallback<XTGeoarea> {

    public static final String TAG = "com.nordabex.velvetor.ui.ad.GeoAreaListDialogFragment";

    /**
     * May stay null; a tap then only closes the dialog.
     */
    protected GeoAreaInterface mCallback;

    private GeoAreaListViewModel geoAreaViewModel;

    /**
     * Must be called before the user taps an area, or the choice is not reported.
     */
    public void setCallback(GeoAreaInterface callback) {
        this.mCallback = callback;
    }

    public interface GeoAreaInterface {
        void onRegionSelected(XTGeoarea geoarea);
    }

    private GeoAreaRecyclerAdapter mRecyclerAdapter;
    private VelvetorLoadingRecyclerView mRecyclerView;

    public static GeoAreaListDialogFragment newInstance() {
        GeoAreaListDialogFragment geoAreaListDialogFragment = new GeoAreaListDialogFragment();
        Bundle bundle = new Bundle();
        geoAreaListDialogFragment.setArguments(bundle);
        return geoAreaListDialogFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this dialog. The observer uses the fragment itself as lifecycle owner, not the
        // view lifecycle, and relies on the list and adapter that onViewCreated has already set.
        geoAreaViewModel = ViewModelProviders.of(this).get(GeoAreaListViewModel.class);
        geoAreaViewModel.init();
        geoAreaViewModel.getItems().observe(this, new Observer<PagedList<XTGeoarea>>() {
            @Override
            public void onChanged(PagedList<XTGeoarea> geoAreas) {
                if(mRecyclerView.isRefreshing()) {
                    mRecyclerView.setRefreshing(false);
                }
                mRecyclerAdapter.addItems(geoAreas);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.geo_area_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.geo_area_recycler);
        // Pull-to-refresh is off, so the list changes only when the view model delivers a new
        // PagedList.
        mRecyclerView.setRefreshLayoutEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
        mRecyclerAdapter = new GeoAreaRecyclerAdapter();
        // Row taps come back to onClickItem.
        mRecyclerAdapter.setItemClickListener(this);
        DividerItemDecoration itemDecor = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecor);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onClickItem(int position, XTGeoarea item, View v) {
        if(mCallback != null)
            mCallback.onRegionSelected(item);
        // Dismisses whether or not a callback was set.
        this.dismiss();
    }

    @Override
    public void onClickInnerViewItem(int position, XTGeoarea item, View v) {
    }
}
