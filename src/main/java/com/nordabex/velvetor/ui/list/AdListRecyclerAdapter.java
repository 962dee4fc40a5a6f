/*
 * Displays ads in a diffed list and, when hasItemOptions is true, lets a long press select one row
 * and open a contextual action mode to clone, delete or run another action on it. Full binding
 * happens only for binds without payloads. Selection changes repaint every row with a payload so
 * that only the selected state is updated. itemSelected and the static actionMode are the shared
 * state: they are set when the action mode starts and cleared in onDestroyActionMode.
 */
package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.nordabex.velvetor.ui.base.PopupCallback;
import com.nordabex.velvetor.ui.sell.SellActivity;
import com.nordabex.velvetor.ui.view.AdItemViewHolder;

import java.util.List;
import java.util.Objects;

public class AdListRecyclerAdapter extends BaseDiffRecyclerAdapter<XTAd> implements BaseRecyclerAdapterCallback<XTAd> {

    /**
     * Intent extra key that carries the selected ad as a JSON string to SellActivity for cloning.
     */
    public static final String MYADS_CLONE_THIS_AD = "MyAdsListFragment_AdListRecyclerAdapter_Clone_This_Ad";

    /**
     * When false, long presses are ignored, so no selection or action mode ever starts.
     */
    private boolean hasItemOptions = false;
    /**
     * Adapter position of the selected row, or null when no action mode is active.
     */
    private Integer itemSelected;
    private Integer previouslySelectedItem;
    /**
     * Static, so one action mode is shared by all instances of this adapter.
     */
    public static ActionMode actionMode;
    private Activity mActivity;
    private DeleteMyAdCallback deleteListener;
    private PopupCallback<XTAd> popupCallback;

    public AdListRecyclerAdapter(Activity context, boolean hasItemOptions) {
        this.mActivity = context;
        this.hasItemOptions = hasItemOptions;
    }

    public void setDeleteListener(DeleteMyAdCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setPopupClickListener(PopupCallback<XTAd> popupCallback) {
        this.popupCallback = popupCallback;
    }

    @Override
    protected DiffUtil.ItemCallback<XTAd> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTAd>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTAd oldItem, @NonNull XTAd newItem) {
                // Objects.equals lets two ads with null ids count as the same item.
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTAd oldItem, @NonNull XTAd newItem) {
                // check the data change...
                return oldItem.equals(newItem);
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_recycler_item, parent, false);
        return new AdItemViewHolder(view, mActivity);
    }

    /**
     * RecyclerView calls the payload overload below, which does all the binding, so this one stays
     * empty.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    };

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                 @NonNull List payloads) {
        // An empty payload means a full bind. A non-empty payload comes from the selection
        // refreshes and only updates the selected state.
        if (payloads.isEmpty()) {
            if (holder instanceof AdItemViewHolder) {
                AdItemViewHolder vh = (AdItemViewHolder) holder;
                final XTAd data = differ.getItem(position);
                if (data == null) {
                    vh.reset();
                } else {
                    // Click handling is wired on every full bind, because holders are reused
                    // across positions.
                    setClickFromViewHolder(vh);
                    vh.setData(data);
                }
            }

        } else {
            // Only the row at itemSelected is shown as selected, and every other row is cleared.
            // For example, after long-pressing row 2 and then row 5, row 5 is on and row 2 is off.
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
    public void onClickInnerViewHolder(int position, View view) {
        super.onClickInnerViewHolder(position, view);

        final XTAd ad = getItem(position);
    }

    @Override
    public void onLongClickItemViewHolder(int position, View view) {
        if (!hasItemOptions) {
            return;
        }

        // The first long press starts the action mode, which requires the activity to be a
        // MainActivity. Later presses only move the selection.
        if (itemSelected == null) {
            itemSelected = position;

            actionMode = ((MainActivity) mActivity).startSupportActionMode(mActionModeCallBack);
            // Passing the item list as the payload sends every row through the selection-only
            // branch instead of a full rebind.
            notifyItemRangeChanged(0, getItemCount(), getItems());
        } else {
            previouslySelectedItem = itemSelected;
            itemSelected = position;

            notifyItemRangeChanged(0, getItemCount(), getItems());
        }
    }

    @Override
    public void onClickItemViewHolder(int position, View view) {
        // A tap ends any action mode first, and onDestroyActionMode then clears the selection.
        if (actionMode != null) {
            actionMode.finish();
        }

        if (listener != null) {
            listener.onClickItem(position, this.getItem(position), view);
        }
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.ad_recycler_item;
    }

    /**
     * Handles the contextual menu while a row is selected. Every action reads the ad at
     * itemSelected.
     */
    private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_myads_contextual_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_myads_action_clone:
                    Intent toStartSellActivity = new Intent(mActivity, SellActivity.class);
                    // The selected ad is serialised to JSON for the sell screen, and then the
                    // action mode is closed.
                    toStartSellActivity.putExtra(MYADS_CLONE_THIS_AD, ((XTAd) differ.getItem(itemSelected)).toJSON().toString());
                    mActivity.startActivity(toStartSellActivity);
                    actionMode.finish();
                    break;
                case R.id.menu_myads_action_delete:
                    // Asks for confirmation. On OK, loading is shown only if the last displayed
                    // activity is a MainActivity. The selected ad is then closed on the server:
                    // success notifies deleteListener and ends the action mode, and both outcomes
                    // stop the loading state.
                    new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getResources().getString(R.string.ad_delete_confirm_title))
                            .setMessage(mActivity.getResources().getString(R.string.ad_delete_confirm_body))
                            .setPositiveButton(mActivity.getResources().getString(R.string.ok), (dialog, which) -> {
                                    Activity lastActivity = Client.getInstance().getLastActivityDisplayed();
                                    if (!(lastActivity instanceof MainActivity)) {
                                        return;
                                    }
                                    MainActivity mainActivity = (MainActivity) lastActivity;
                                    mainActivity.startLoading(mainActivity.getLifecycle(), BaseActivity.LoadingCaller.DELETE_AD_AD_LIST);

                                    Client.getInstance().closeAd(differ.getItem(itemSelected),new NetworkCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            if (deleteListener != null) {
                                                deleteListener.onDeleteMyAd();
                                            }
                                            if (actionMode != null) {
                                                actionMode.finish();
                                            }
                                            ((MainActivity) lastActivity).stopLoading(((MainActivity) lastActivity).getLifecycle(), BaseActivity.LoadingCaller.DELETE_AD_AD_LIST);
                                        }

                                        @Override
                                        public void onFailure(NetworkError err) {
                                            ((MainActivity) lastActivity).stopLoading(((MainActivity) lastActivity).getLifecycle(), BaseActivity.LoadingCaller.DELETE_AD_AD_LIST);
                                        }
                                    });
                            })
                            .setNegativeButton("NO", null)                   //Do nothing on no
                            .show();

                    break;

                default:
                    // Other actions (edit) go to the list's popup callback with the selected ad.
                    if (popupCallback != null) popupCallback.onClickPopup(item, differ.getItem(itemSelected));
                    actionMode.finish();
                    break;
            }

            // Always returns false, including after an action was handled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears both selection fields and repaints all rows as unselected before dropping the
            // shared action mode.
            previouslySelectedItem = null;
            itemSelected = null;
            notifyItemRangeChanged(0, getItemCount(), getItems());
            actionMode = null;
        }
    };
}
