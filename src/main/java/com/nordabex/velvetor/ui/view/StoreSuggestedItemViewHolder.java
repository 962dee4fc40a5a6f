/*
 * Binds one suggested store in a list: it loads the user's default-size avatar into the circular
 * image through Client and shows the store name as the title; reset does nothing.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;
import android.widget.TextView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class StoreSuggestedItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<User>{

    private final TextView title;
    private final XTCircleImageView image;

    public StoreSuggestedItemViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.store_inner_list_item_image);
        title = itemView.findViewById(R.id.store_inner_list_item_title);
    }



    @Override
    public void setData(User item) {
        // Expects a non-null avatar on the user, since its URL is read directly.
        Client.getInstance().getImage(item.avatar.getImageUrl(XTImageUrls.Size.DEFAULT), image, 2);
        title.setText(item.getStoreName());
    }

    @Override
    public void reset() {

    }
}
