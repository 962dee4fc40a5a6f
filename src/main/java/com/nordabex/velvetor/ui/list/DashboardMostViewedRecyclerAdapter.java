/*
 * Shows a fixed list of ads in dashboard rows, one DashboardItemViewHolder per ad, without any
 * diffing. The list is kept by reference, so later changes to it appear only after the caller
 * notifies the adapter.
 */
package com.nordabex.velvetor.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.ui.view.DashboardItemViewHolder;

import java.util.List;

public class DashboardMostViewedRecyclerAdapter extends RecyclerView.Adapter<DashboardItemViewHolder> {

    private List<XTAd> inputList;

    public DashboardMostViewedRecyclerAdapter(List<XTAd> inputList) {
        // The list must not be null, since getItemCount and onBindViewHolder read it directly.
        this.inputList = inputList;
    }

    @NonNull
    @Override
    public DashboardItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_most_viewed_recycler_item, parent, false);
        return new DashboardItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DashboardItemViewHolder holder, int position) {

        // Setup the view from the Ad object.
        holder.setData(inputList.get(position));
    }

    @Override
    public int getItemCount() {
        return inputList.size();
    }
}
