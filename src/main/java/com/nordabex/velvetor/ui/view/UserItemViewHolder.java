/*
 * Binds one user entry of a list, showing a name and the default-size avatar loaded through
 * Client; reset does nothing.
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

public class UserItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<User>{

    public final XTCircleImageView image;
    public final TextView name;

    public UserItemViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.user_inner_list_item_image);
        name = itemView.findViewById(R.id.user_inner_list_item_name);
    }

    @Override
    public void setData(User item) {
        // Plain USER accounts show their username; every other account type shows the store's
        // store_name, so those items need a store object.
        if(item.accountType == User.AccountType.USER){
            name.setText(item.username);
        }else{
            name.setText(item.store.store_name);
        }
        Client.getInstance().getImage(item.avatar.getImageUrl(XTImageUrls.Size.DEFAULT), image, 2);
    }

    @Override
    public void reset() {

    }
}
