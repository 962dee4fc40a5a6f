/*
 * Adapter for the list of followed accounts. The base differ holds the paged FollowLink list,
 * matches rows by id and refreshes a row when equals differs. Each row is bound to a
 * FollowingItemViewHolder. Inner taps on a row's menu button also open a follow menu dialog for
 * the followed user, which needs the fragment set through setFragment.
 */
package com.nordabex.velvetor.ui.explore;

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
import com.nordabex.velvetor.ui.picker.FollowMenuDialog;
import com.nordabex.velvetor.ui.view.FollowingItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FollowingListRecyclerAdapter extends BaseDiffRecyclerAdapter<FollowLink> {
    /**
     * Set by setFragment; while it is null, the menu dialog is never opened.
     */
    private FollowingFragment fragment;

    @Override
    protected DiffUtil.ItemCallback<FollowLink> getDiffCallback() {
        return new DiffUtil.ItemCallback<FollowLink>() {
            @Override
            public boolean areItemsTheSame(FollowLink oldItem, FollowLink newItem) {
                return (oldItem.getId() == newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(FollowLink oldItem, FollowLink newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.following_recycler_item, parent, false);
        return new FollowingItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FollowingItemViewHolder) {
            FollowingItemViewHolder followingHolder = ((FollowingItemViewHolder) holder);
            final FollowLink item = differ.getItem(position);
            // Null marks a placeholder row that has not loaded yet, so the holder is cleared and a
            // recycled holder shows no old data.
            if (item == null) {
                followingHolder.reset();
                return;
            }
            // Binding makes this adapter the holder's click callback, so taps on bound rows reach
            // the listener.
            setClickFromViewHolder(followingHolder);
            followingHolder.setData(item);
        }
    }

    @Override
    public void onLongClickItemViewHolder(int adapterPosition, View v) {
    }

    public void setFragment(final FollowingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.following_recycler_item;
    }

    public List<FollowLink> getList()
    {
        // Copies the differ's current list into a new ArrayList sized to the item count, so the
        // caller can keep or change the copy without touching the differ.
        ArrayList<FollowLink> list = new ArrayList<>(differ.getItemCount());
        for(FollowLink link : differ.getCurrentList())
            list.add(link);
        return list;
    }

    @Override
    public void onClickInnerViewHolder(int adapterPosition, final View view)
    {
        // The base call first passes the tap on to the listener, and then a tap on the menu button
        // opens the dialog.
        super.onClickInnerViewHolder(adapterPosition, view);
        if(view.getId() == R.id.following_item_menu && fragment!=null)
        {
            User user = ((FollowLink)getItem(adapterPosition)).followed;
            // The dialog label is the username for USER accounts and the store name for any other
            // account type.
            FollowMenuDialog dialog =
                    FollowMenuDialog.newInstance(
                            user,
                            user.accountType == User.AccountType.USER
                                    ?
                                    user.username
                                    :
                                    user.getStoreName(),
                            view.getContext(),
                            fragment);
            dialog.setShouldShowComplexString(true);
            // The dialog is shown through the fragment's parent fragment manager under a fixed
            // tag.
            dialog.show(fragment.getParentFragmentManager(), "following_Menu_Dialog");
        }
    }
}
