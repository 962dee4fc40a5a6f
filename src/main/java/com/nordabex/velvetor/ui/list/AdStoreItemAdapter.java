/*
 * Builds a row of a store's ads from the plain list given to the constructor, not from the base
 * class's differ. getItemViewType picks the cell kind, onCreateViewHolder inflates the matching
 * layout and caches the parent context, and onBindViewHolder sets click handlers. Those handlers
 * push either an ad detail fragment or the user's full ad list onto MainActivity, so the activity
 * passed in must be a MainActivity because both handlers cast it.
 */
package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.SeeAllItemInnerListViewHolder;
import com.nordabex.velvetor.ui.view.StoreItemInnerListViewHolder;

import java.util.List;

public class AdStoreItemAdapter extends BaseDiffRecyclerAdapter<XTAd> {


    // region - Constants
    private static final int VIEWHOLDER_AD = 0;
    private static final int VIEWHOLDER_SEE_ALL = 1;

    private View mView;
    private Context mContext;
    private List<XTAd> mDataList;
    private Activity mActivity;
    private User mUser;

    public AdStoreItemAdapter(List<XTAd> itemInnerList, Activity activity, User user) {
        if(mDataList != itemInnerList){
            mDataList = itemInnerList;
            notifyDataSetChanged();
        }
        mActivity = activity;
        mUser = user;
    }


    @Override
    public int getItemViewType(int position) {
        // The last position is always the "see all" cell, whatever it holds, and so is any ad
        // without an id. For a list of 5 ads, position 4 is "see all", and positions 0 to 3 are
        // ads when their ids are set.
        if(position == mDataList.size() - 1) return VIEWHOLDER_SEE_ALL;
        else if(mDataList.get(position).getId() == null) return VIEWHOLDER_SEE_ALL;
        else return VIEWHOLDER_AD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Kept so onBindViewHolder can read resources; it is set only once a holder has been
        // created.
        mContext = parent.getContext();

        switch (viewType) {
            case VIEWHOLDER_AD:
            default: // Will come here for a product only
                mView = inflater.inflate(R.layout.store_inner_home_list, parent, false);
                return new StoreItemInnerListViewHolder(mView, mActivity);
            case VIEWHOLDER_SEE_ALL:
                mView = inflater.inflate(R.layout.store_inner_home_see_all, parent, false);
                return new SeeAllItemInnerListViewHolder(mView, mActivity);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StoreItemInnerListViewHolder) {
            StoreItemInnerListViewHolder itemHolder = (StoreItemInnerListViewHolder) holder;
            FormatUtils format = FormatUtils.getInstance();
            final XTAd xtAd = mDataList.get(position);
            Resources r = mContext.getResources();
            itemHolder.setData(xtAd);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ad is captured at bind time, and its id and distance string are read
                    // when the click happens.
                    AdDetailFragment fragment = AdDetailFragment.newInstance(xtAd.getId(), xtAd.getDistanceAsString());
                    ((MainActivity) mActivity).pushFragment(fragment);
                }
            });

        }else {
            // Every holder that is not a StoreItemInnerListViewHolder is treated as the "see all"
            // cell, which is bound with no data.
            SeeAllItemInnerListViewHolder itemHolder = (SeeAllItemInnerListViewHolder) holder;
            itemHolder.setData(null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the list of all ads for the user given to the constructor, keyed by
                    // that user's numeric id.
                    AdListFragment fragment = AdListFragment.newInstance(mUser.getIdLong(), mUser);
                    ((MainActivity) mActivity).pushFragment(fragment);
                }
            });
        }
    }

    public void onLongClickItemViewHolder(int position, View v) {}

    @Override
    protected DiffUtil.ItemCallback<XTAd> getDiffCallback() {
        return null;
    }

    @Override
    public int getItemCount() {
        // Counts the constructor's list directly, so its last element occupies the "see all" cell.
        return mDataList.size();
    }

}
