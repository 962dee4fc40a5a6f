/*
 * Lists the followers of an account through the base class's differ, binding each FollowLink into
 * a FollowerItemViewHolder with click handling wired by the base class. A tap on a row's menu
 * button opens a FollowMenuDialog for that follower. The dialog is shown with the fragment manager
 * of the FollowersFragment set through setFragment, so setFragment must be called before such a
 * tap.
 */
package com.nordabex.velvetor.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.PopupCallback;
import com.nordabex.velvetor.ui.picker.FollowMenuDialog;
import com.nordabex.velvetor.ui.view.FollowerItemViewHolder;

public class FollowerListRecyclerAdapter extends BaseDiffRecyclerAdapter<FollowLink> implements BaseRecyclerAdapterCallback<FollowLink> {

    /**
     * Passed to the menu dialog and used for its parent fragment manager.
     */
    private FollowersFragment fragment;
    /* private attributes */
    private PopupCallback mPopupCallback;

    @Override
    protected DiffUtil.ItemCallback<FollowLink> getDiffCallback() {
        return new DiffUtil.ItemCallback<FollowLink>() {
            @Override
            public boolean areItemsTheSame(@NonNull FollowLink oldItem, @NonNull FollowLink newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull FollowLink oldItem, @NonNull FollowLink newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.follower_recycler_item, parent, false);
        return new FollowerItemViewHolder(view);
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.follower_recycler_item;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof FollowerItemViewHolder) {
            FollowerItemViewHolder viewHolder = (FollowerItemViewHolder) holder;

            final FollowLink item = differ.getItem(position);

            // A missing item clears the recycled holder instead of leaving the previous follower's
            // data on screen.
            if (item == null) {
                viewHolder.reset();
                return;
            }

            setClickFromViewHolder(viewHolder);

            // Setup the view from the FollowLink object.
            viewHolder.setData(item);
        }
    }

    public void onLongClickItemViewHolder(int position, View v) {}

    public void setPopupClickListener(PopupCallback listener) {
        mPopupCallback = listener;
    }


    public void setFragment(FollowersFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClickInnerViewHolder(int position, View view) {
        // The base handler runs first, and the menu behaviour is added for the follower_item_menu
        // view only; other inner views get just the base handling.
        super.onClickInnerViewHolder(position, view);
        if (view.getId() == R.id.follower_item_menu) {
            User follower = ((FollowLink) this.getItem(position)).follower;
            // Plain user accounts are labelled with their username, while any other account type
            // uses its store name.
            FollowMenuDialog followerMenu = FollowMenuDialog.newInstance(follower, follower.accountType == User.AccountType.USER ? follower.username : follower.getStoreName(), view.getContext(), fragment);
            followerMenu.setShouldShowComplexString(true);
            followerMenu.show(fragment.getParentFragmentManager(), "following_Menu_Dialog");
        }
    }
}
