/*
 * Binds the list of banned users and unbans a user after a long press and a confirmation dialog.
 * Items come from a differ that matches rows by user ID. After confirmation, unbanUser asks the
 * client to lift the ban and, on success, notifies BanTrackerHandler and UserDetailUpdater.
 * BannedListFragment registers with the same tracker and reloads its list through onBanChanged.
 */
package com.nordabex.velvetor.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.UserDetailUpdater;
import com.nordabex.velvetor.model.BannedUser;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.BanListItemViewHolder;
import com.nordabex.velvetor.utils.BanTrackerHandler;

import java.util.ArrayList;
import java.util.List;

public class BanListRecyclerAdapter extends BaseDiffRecyclerAdapter<BannedUser> {

    private BannedListFragment fragment;

    @Override
    protected DiffUtil.ItemCallback<BannedUser> getDiffCallback() {
        return new DiffUtil.ItemCallback<BannedUser>() {
            @Override
            public boolean areItemsTheSame(BannedUser oldItem, BannedUser newItem) {
                return oldItem.getID() == newItem.getID();
            }

            @Override
            public boolean areContentsTheSame(BannedUser oldItem, BannedUser newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.banned_user_recycler_item, parent, false);
        return new BanListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof BanListItemViewHolder) {
            BanListItemViewHolder elem = (BanListItemViewHolder) holder;
            // When the differ holds no item for this position, reset blanks the holder so a
            // recycled row shows no earlier user.
            BannedUser item = differ.getItem(pos);
            if (item == null) {
                elem.reset();
            } else {
                // Click handlers are attached again on every bind, because holders are reused for
                // different positions.
                setClickFromViewHolder(elem);
                elem.setData(item);
            }
        }
    }

    public void setFragment(BannedListFragment fragment){
        this.fragment = fragment;
    }

    /**
     * Copies the differ's current list into a new ArrayList, so changes the caller makes never
     * reach the adapter's data.
     */
    public List<BannedUser> getList(){
        List<BannedUser> remainingUsers = new ArrayList<>(differ.getItemCount());
        List<BannedUser> list = differ.getCurrentList();
        for(BannedUser u : list){
            remainingUsers.add(u);
        }
        return remainingUsers;
    }

    @Override
    public void onClickInnerViewHolder(int position, View v) {
        super.onClickInnerViewHolder(position, v);
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {
        // A long press is the unban gesture; a plain tap is handled by the fragment's onClickItem.
        BannedUser item = getItem(position);
        presentAreYouSureDialog(item);
    }

    private void presentAreYouSureDialog(BannedUser user){
        // Showing an AlertDialog needs an activity context, so the client's last displayed
        // activity is used instead of a view's context.
        Context context = Client.getInstance().getLastActivityDisplayed();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.unban_action))
                .setMessage(context.getString(R.string.unban_confirm, user.getUsername()))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        unbanUser(context, user);
                    }
                })
                .setNegativeButton(context.getString(R.string.no), null);
        AlertDialog tmpDialog = builder.create();
        tmpDialog.show();
    }

    private void unbanUser(Context context, BannedUser user){
        // The request goes by user ID; both outcomes report back through a toast on the captured
        // context.
        Client.getInstance().unbanUser(user.getID(), new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void model) {
                // Tells the ban tracker which user changed, so registered listeners such as
                // BannedListFragment can reload.
                BanTrackerHandler.getInstance().notifyBan(null, user);
                Toast.makeText(context, context.getResources().getString(R.string.unban_successfully, user.getUsername()), Toast.LENGTH_SHORT).show();
                // Tells UserDetailUpdater subscribers that the ban is lifted.
                UserDetailUpdater.getInstance().updateSubscriberWithIsBanned(null, false);
            }

            @Override
            public void onFailure(NetworkError error) {
                Toast.makeText(context, Client.matchError(context, error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getShimmeringViewHolder() {
        // The shimmer placeholder uses the same row layout as a real banned user.
        return R.layout.banned_user_recycler_item;
    }
}
