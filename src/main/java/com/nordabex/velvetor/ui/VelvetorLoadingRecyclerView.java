/*
 * List view that switches between shimmer, empty and result states as its adapter's item count
 * changes, and enables pull-to-refresh from scroll reports. Scroll reports arrive from
 * VelvetorLinearLayoutManager once this view registers through that class's static setter;
 * removeScrollCapabilitiesListener passes null to the same setter.
 */
package com.nordabex.velvetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.lib.LoadingRecyclerView;
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager;

public class VelvetorLoadingRecyclerView extends LoadingRecyclerView implements VelvetorLinearLayoutManager.ScrollCapabilitiesListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Flips on each empty report, so successive empty counts alternate between shimmer and the
     * empty view.
     */
    private boolean showShimmerOnEmpty = true;

    public VelvetorLoadingRecyclerView(final @NonNull Context context) {
        super(context);
    }

    public VelvetorLoadingRecyclerView(final @NonNull Context context, final @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VelvetorLoadingRecyclerView(final @NonNull Context context, final @Nullable AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollCapabilitiesListener() {
        VelvetorLinearLayoutManager.setScrollCapabilitesListener(this);
    }

    public void removeScrollCapabilitiesListener() {
        VelvetorLinearLayoutManager.setScrollCapabilitesListener(null);
    }

    @Override
    public void onScrollStateChanged(final boolean isScrollup) {
        // Refresh is enabled only while the layout manager reports isScrollup as true.
        setRefreshLayoutEnabled(isScrollup);
    }

    @Override
    public void onAdapterItemsChanged(final @NonNull RecyclerView recyclerView, final @NonNull ViewGroup container, final @NonNull RecyclerView recyclerView1, final int itemsInAdapter) {
        Log.d(TAG, "itemsInAdapter: " + itemsInAdapter + "-- flag: " + showShimmerOnEmpty);
        // Example: counts 0, 0, 0 show shimmer, then the empty view, then shimmer again; a
        // non-zero count shows results and leaves the flag as it was.
        if (itemsInAdapter == 0 && showShimmerOnEmpty) {
            super.showShimmeringView();
            showShimmerOnEmpty = false;
        } else if (itemsInAdapter == 0 && !showShimmerOnEmpty) {
            super.showEmptyView();
            showShimmerOnEmpty = true;
        } else {
            super.showResultList();
        }
    }
}
