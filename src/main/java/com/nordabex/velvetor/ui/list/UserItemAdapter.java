/*
 * Shows a list of users, and tapping a row opens that user's detail screen in the main activity.
 * Rows come from the list given to the constructor rather than from the base class's differ:
 * getItemCount and onBindViewHolder both read mDataList, and getDiffCallback supplies no callback.
 * The list must be non-null, because getItemCount calls size on it.
 */
package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.UserItemViewHolder;

import java.util.List;

public class UserItemAdapter extends BaseDiffRecyclerAdapter<User> {

    private List<User> mDataList;
    private final Activity mActivity;
    private View mView;

    public UserItemAdapter(List<User> data, Activity act) {
        this.mDataList = data;
        notifyDataSetChanged();
        mActivity = act;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // mView holds only the most recently inflated row.
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_inner_list, parent, false);
        return new UserItemViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserItemViewHolder userItemViewHolder = (UserItemViewHolder) holder;
        User user = mDataList.get(position);
        userItemViewHolder.setData(user);

        // The listener is replaced on every bind, so a recycled row always opens the user it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires mActivity to be a MainActivity, since the next line casts it before
                // pushing the detail fragment.
                RootFragment fragment = UserDetailFragment.newInstance(user.getIdLong());
                ((MainActivity)mActivity).pushFragment(fragment);
            }
        });
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {

    }

    @Override
    protected DiffUtil.ItemCallback<User> getDiffCallback() {
        return null;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }
}
