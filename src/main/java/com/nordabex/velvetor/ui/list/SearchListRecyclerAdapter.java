/*
 * Renders mixed search results held by the base class's differ: a strip of users, store rows with
 * their ads, single ad rows, and a sized placeholder. getItemViewType records the position it is
 * asked about, returning a shared type for user rows and the position itself otherwise.
 * onCreateViewHolder then reads that recorded position to choose a layout, which relies on
 * RecyclerView requesting a position's view type just before creating its holder. onBindViewHolder
 * chooses what to do by the holder's class and binds from the differ's item at the bound position.
 */
package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.model.XTSearchStore;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.PopupCallback;
import com.nordabex.velvetor.ui.view.AdItemViewHolder;
import com.nordabex.velvetor.ui.view.StoreItemsViewHolder;
import com.nordabex.velvetor.ui.view.UsersListViewHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchListRecyclerAdapter extends BaseDiffRecyclerAdapter<XTSearchList> {
    private int position;
    /**
     * Matched against XTSearchList.type with equals, so a null type matches neither this nor
     * AD_TYPE.
     */
    private String STORE_TYPE = "STORE";
    private String AD_TYPE = "AD";
    private Activity mActivity;
    /**
     * Stays distinct from the position-based types as long as the list has fewer than 58269 rows.
     */
    private static final int USER_VIEW_TYPE = 58269;
    /**
     * Two days in milliseconds: 60*60*24 gives 86,400 seconds, times 2 and 1000 gives 172,800,000,
     * which still fits in an int before it is widened to long.
     */
    public  static final long DIFF_DAY_MILLISECOND = 60 * 60 * 24 * 2 * 1000;
    private ViewGroup viewgroup;
    private PopupCallback mPopupCallback;

    public SearchListRecyclerAdapter(Activity activity) {
        this.mActivity = activity;
    }

    public void setPopupClickListener(PopupCallback popupCallback) {
        mPopupCallback = popupCallback;
    }

    @Override
    protected DiffUtil.ItemCallback<XTSearchList> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTSearchList>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTSearchList oldData, @NonNull XTSearchList newData) {
                // Every old item counts as the same as every new one, so updates are judged by
                // areContentsTheSame alone.
                return true;
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTSearchList oldData, @NonNull XTSearchList newData) {
                return oldData.equals(newData);
            }
        };
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Recorded for onCreateViewHolder, which receives only the view type and not the position.
        this.position = position;

        if (differ.getItem(position).users != null) {
            return getUserViewType();

        } else {
            // Each non-user row gets its own view type, so its holder is reused only for that same
            // position.
            return position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        XTSearchList data = differ.getItem(position);
        // The parent's parent must be a RelativeLayout whose child at index 3 is a RecyclerView;
        // that view is passed to the user and store holders.
        RecyclerView rcv = (RecyclerView) ((RelativeLayout) parent.getParent()).getChildAt(3);

        if (data.users != null) {
            View view = inflater.inflate(R.layout.users_list_recycler_item, parent, false);

            return new UsersListViewHolder(view, mActivity, rcv);

        } else if (data.type == null && position == 1) {
            View view = inflater.inflate(R.layout.no_result_with_users, parent, false);

            int usersHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.users_home_list_height_container);
            int separatorMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.separatorBigHeight);
            int padding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.paddingNormal);
            // The placeholder fills the space left under the users strip; for example, a parent
            // 1800 px high, a strip of 600, a separator of 20 and padding of 16 give 1800 - 600 -
            // 40 - 32 = 1128 px.
            view.getLayoutParams().height = parent.getHeight() - usersHeight - (2 * separatorMargin) - (2 * padding);

            return new NoResultWithUserViewHolder(view);
        } else if (STORE_TYPE.equals(data.type)) {
            View view = inflater.inflate(R.layout.store_list_recycler_item, parent, false);

            return new StoreItemsViewHolder(view, mActivity, rcv);
        } else if (AD_TYPE.equals(data.type)) {
            View view = inflater.inflate(R.layout.ad_recycler_item, parent, false);
            return new AdItemViewHolder(view, mActivity);
        } else {
            // Any other item gets an empty View, and onBindViewHolder matches none of its
            // branches, so the row stays blank.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof UsersListViewHolder) {
            UsersListViewHolder usersViewHolder = (UsersListViewHolder) viewHolder;
            XTSearchList data = differ.getItem(position);

            if (data == null) {
                usersViewHolder.reset();
            } else {
                usersViewHolder.setData(data.users);
            }
        } else if (viewHolder instanceof StoreItemsViewHolder) {
            StoreItemsViewHolder storeViewHolder = (StoreItemsViewHolder) viewHolder;
            XTSearchList data = differ.getItem(position);

            if (data == null) {
                storeViewHolder.reset();
            } else {
                XTSearchStore store = new XTSearchStore(data);
                // Requires data.user and data.store to be non-null; the avatar and distance come
                // from the same item.
                storeViewHolder.setStoreAttr(data.user, data.store.store_name, data.distance, data.user.avatar);
                // An ad built from an empty JSONObject is appended unless the list's last ad
                // already has a null id.
                if (store.ads.isEmpty() || store.ads.get(store.ads.size() - 1).getId() != null) {
                    store.ads.add(new XTAd(new JSONObject()));
                }
                storeViewHolder.setData(store.ads);
            }
        } else if (viewHolder instanceof AdItemViewHolder) {
            AdItemViewHolder adViewHolder = (AdItemViewHolder) viewHolder;
            XTSearchList data = differ.getItem(position);

            if (data == null) {
                adViewHolder.reset();
            } else {
                try {
                    // Expects the value under "ads" to be an ArrayList of XTAd; only its first
                    // entry is shown, carrying the search item's distance.
                    ArrayList<XTAd> ads = (ArrayList<XTAd>) data.toJSON().get("ads");
                        XTAd item = ads.get(0);
                        item.distance = data.distance;
                        setClickFromViewHolder(adViewHolder);
                        adViewHolder.setData(item);
                } catch (JSONException e) {
                    // On a JSONException the trace is printed and the row stays unbound.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClickInnerViewHolder(int position, View view) {
        super.onClickInnerViewHolder(position, view);
    }

    @Override
    public void onClickItemViewHolder(int position, View view) {
        // Passes the differ's item at that position to the listener; the tap is ignored when no
        // listener is set.
        if (listener != null) {
            listener.onClickItem(position, differ.getItem(position), view);
        }
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {

    }

    public int getUserViewType() {
        return USER_VIEW_TYPE;
    }
}
