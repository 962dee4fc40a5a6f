/*
 * Displays XTNotification items held by a diffing base adapter as notification rows, each showing
 * an unread badge when the item has no read date. The diff callback treats two items as the same
 * when their ids match and as unchanged when equals returns true. Every row uses one layout and
 * reports one view type, and item clicks are routed through setClickFromViewHolder.
 */
package com.nordabex.velvetor.ui.activity.notification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.NotificationItemViewHolder;

import java.util.Objects;

public class NotificationRecyclerAdapter extends BaseDiffRecyclerAdapter<XTNotification> implements BaseRecyclerAdapterCallback<XTNotification> {

    private static final int TYPE_VIEW_ONE_IMAGE = 0;
    private static final int TYPE_VIEW_TWO_IMAGE = 1;

    /**
     * Passed to each view holder at creation, so changing it affects only holders created
     * afterwards.
     */
    private boolean isUnreadOnly = false;


    /**
     * Constructor
     */
    public NotificationRecyclerAdapter() {

    }

    public void setIsUnreadOnly(boolean unreadOnly) {
        this.isUnreadOnly = unreadOnly;
    }

    @Override
    protected DiffUtil.ItemCallback<XTNotification> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTNotification>()
                {
                    @Override
                    public boolean areItemsTheSame(
                            @NonNull XTNotification oldItem, @NonNull XTNotification newItem) {
                        // Objects.equals makes two null ids count as the same item.
                        return Objects.equals(oldItem.getId(), newItem.getId());
                    }
                    @Override
                    public boolean areContentsTheSame(
                            @NonNull XTNotification oldItem, @NonNull XTNotification newItem) {
                        return oldItem.equals(newItem);
                    }
                };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_recycler_item, parent, false);


        return new NotificationItemViewHolder(mView, this.isUnreadOnly);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof NotificationItemViewHolder) {
            NotificationItemViewHolder itemViewHolder = (NotificationItemViewHolder) holder;
            XTNotification item = differ.getItem(position);
            // A position with no item yet is reset to a blank row, which keeps data from a
            // recycled row from showing.
            if (item == null) {
                itemViewHolder.reset();
                return;
            }

            this.setClickFromViewHolder(itemViewHolder);


            itemViewHolder.setData(item);

            // The badge is set explicitly both ways because holders are recycled and may carry the
            // previous row's visibility.
            if(this.differ.getItem(position).date_read==null){
                itemViewHolder.badge.setVisibility(View.VISIBLE);
            }
            else{
                itemViewHolder.badge.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onLongClickItemViewHolder(int position, View v) {

    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so onCreateViewHolder never needs to branch on
        // viewType.
        return TYPE_VIEW_TWO_IMAGE;
    }


    @Override
    public int getShimmeringViewHolder() {
        // The loading placeholder uses the same layout as a real notification row.
        return R.layout.notification_recycler_item;
    }
}
