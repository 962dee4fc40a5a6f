/*
 * A RecyclerView adapter that shows related ads, each row a StoreItemInnerListViewHolder inflated
 * from store_inner_home_list. Binding takes the ad from the base class's getItem, and the item
 * count comes from the list given to the constructor. Clicks arrive through the base callback and
 * are passed on to an optional ClickListener with the adapter position.
 */
package com.nordabex.velvetor.ui.ad;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.StoreItemInnerListViewHolder;

import java.util.List;

class RelatedAdapter
        extends BaseRecyclerAdapter<XTAd>
        implements BaseRecyclerAdapterCallback<XTAd> {

    private final List<XTAd> data;

    public RelatedAdapter(List<XTAd> related, Activity activity) {
        // Only the reference is stored, so later changes to the caller's list show up in
        // getItemCount; a null list makes getItemCount throw.
        this.data = related;
        this.activity = activity;
    }

    private final Activity activity;
    /**
     * Stays null until setOnItemClickListener is called, and then clicks reach only the base
     * class.
     */
    private ClickListener clickListener;
    private RecyclerView recyclerView;


    void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public StoreItemInnerListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_inner_home_list, parent, false);
        return new StoreItemInnerListViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StoreItemInnerListViewHolder) {
            StoreItemInnerListViewHolder storeViewHolder = (StoreItemInnerListViewHolder) holder;

            XTAd ad = getItem(position);
            // A null item clears the holder, so a recycled row does not keep showing the previous
            // ad.
            if (ad == null) {
                storeViewHolder.reset();
                return;
            }

            setClickFromViewHolder(storeViewHolder);

            storeViewHolder.setData(ad);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onClickItemViewHolder(int adapterPosition, @NonNull View v) {
        super.onClickItemViewHolder(adapterPosition, v);
        // The base handling runs first, then the listener if one is set.
        if (clickListener != null) clickListener.onItemClick(adapterPosition, v);
    }

    @Override
    public void onLongClickItemViewHolder(int adapterPosition, @NonNull View v) {

    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

}
