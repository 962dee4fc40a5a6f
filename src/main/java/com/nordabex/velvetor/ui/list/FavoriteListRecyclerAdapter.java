/*
 * Lists the user's favorite ads and lets one be picked by long press and unfavorited from a
 * contextual action bar. A first long press records the position and starts the action mode, and
 * later long presses move the selection. Every selection change refreshes all rows with a payload,
 * so only the highlight is rebound. The unfavorite action removes the favorite over the network,
 * notifies the static unfavoriteCallback and ends the action mode, whose teardown clears the
 * selection.
 */
package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.AdItemViewHolder;

import java.util.List;
import java.util.Objects;

public class FavoriteListRecyclerAdapter extends BaseDiffRecyclerAdapter<XTAd> implements BaseRecyclerAdapterCallback<XTAd> {

    /* Static attributes */
    static UnfavoriteCallback unfavoriteCallback;
    /**
     * Shared by all instances and cleared in onDestroyActionMode, so after a teardown it stays
     * null until the next long press.
     */
    public static ActionMode mActionMode;

    /* private attributes */
    private Activity mActivity;
    /**
     * Position of the highlighted row, or null when nothing is selected; onLongClickItemViewHolder
     * uses null to decide whether to start the action mode.
     */
    private Integer itemSelected;
    private Integer previouslySelectedItem;

    public static void setUnfavoriteCallback(UnfavoriteCallback ufc) {
        unfavoriteCallback = ufc;
    }

    public FavoriteListRecyclerAdapter(Activity a) {
        mActivity = a;
    }

    @Override
    protected DiffUtil.ItemCallback<XTAd> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTAd>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTAd oldItem, @NonNull XTAd newItem) {
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTAd oldItem, @NonNull XTAd newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_recycler_item, parent, false);
        return new AdItemViewHolder(view, mActivity);
    }

    /**
     * Left empty because all binding happens in the payload overload below, which RecyclerView
     * calls instead of this one.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // An empty payload list means a full rebind. A non-empty one comes from the
        // notifyItemRangeChanged calls here, which pass getItems() as payload, and updates only
        // the selection highlight.
        if (payloads.isEmpty()) {
            if (holder instanceof AdItemViewHolder) {
                AdItemViewHolder viewHolder = (AdItemViewHolder) holder;
                final XTAd item = getItem(position);

                if (item == null) {
                    viewHolder.reset();
                    return;
                }

                // Setup the view from the ad object.
                viewHolder.setData(item);

                setClickFromViewHolder(viewHolder);
            }
        } else {
            // Handle view selection
            if (itemSelected != null && position == itemSelected) {
                ((AdItemViewHolder) holder).setViewSelected(true);
            } else if (previouslySelectedItem != null && position == previouslySelectedItem) {
                ((AdItemViewHolder) holder).setViewSelected(false);
            } else {
                ((AdItemViewHolder) holder).setViewSelected(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onClickItemViewHolder(int position, View view) {
        if (listener != null) listener.onClickItem(position, getItem(position), view);
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {
        if (itemSelected == null) {
            itemSelected = position;
            mActionMode = ((MainActivity) mActivity).startSupportActionMode(mActionModeCallBack);
            // Refreshes every row with a payload, so each row rebinds only its selection state and
            // the new row becomes highlighted.
            notifyItemRangeChanged(0, getItemCount(), getItems());

        } else {
            // Only one row is selected at a time. For example, long pressing row 2 and then row 5
            // keeps 2 as previouslySelectedItem and highlights 5 while 2 is cleared.
            previouslySelectedItem = itemSelected;
            itemSelected = position;
            notifyItemRangeChanged(0, getItemCount(), getItems());
        }
    }


    // region - CONTEXTUAL ACTION MODE
    private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_myfavorites_contextual_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        /**
         * Unfavorite the currently selected item.
         *
         * @param mode The current contextual action mode
         * @param item The selected menu item
         * @return always false
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_favorite_action_unfavorite) {
                unfavoriteAndRefresh();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the action bar closes, including after a successful unfavorite, so the
            // selection is reset and every row's highlight is removed.
            previouslySelectedItem = null;
            itemSelected = null;
            notifyItemRangeChanged(0, getItemCount(), getItems());
            mActionMode = null;
        }
    };
    // endregion


    private void unfavoriteAndRefresh() {
        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(((MainActivity) Client.getInstance().getLastActivityDisplayed()).getLifecycle(), BaseActivity.LoadingCaller.UN_FAVORITE_FAVORITES_LIST);
        // The favorite's id, not the ad's, tells the server what to remove. itemSelected is
        // non-null here because the unfavorite action exists only while the action mode started by
        // a long press is open.
        Client.getInstance().removeFavoriteAd(differ.getItem(itemSelected).favorite.getId(), new NetworkCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                // setUnfavoriteCallback must have been called beforehand, since the callback is
                // invoked without a null check.
                unfavoriteCallback.onUnfavoriteAd();
                itemSelected = null;
                // Finishing the action mode triggers onDestroyActionMode, which also clears
                // previouslySelectedItem and refreshes the rows.
                if (mActionMode != null) mActionMode.finish();
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(((MainActivity) Client.getInstance().getLastActivityDisplayed()).getLifecycle(), BaseActivity.LoadingCaller.UN_FAVORITE_FAVORITES_LIST);
            }

            @Override
            public void onFailure(NetworkError err) {
                // On failure the selection and the action mode stay as they were, and the message
                // text comes from Client.matchError.
                Toast.makeText(mActivity, Client.matchError(mActivity, err), Toast.LENGTH_SHORT).show();
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(((MainActivity) Client.getInstance().getLastActivityDisplayed()).getLifecycle(), BaseActivity.LoadingCaller.UN_FAVORITE_FAVORITES_LIST);
            }
        });
    }


}
