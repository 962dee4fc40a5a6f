/*
 * Binds a banned user to a row, showing the username and the avatar's thumbnail loaded through
 * Client.
 */
package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.BannedUser;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class BanListItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<BannedUser> {

    private final LoaderTextView name;
    private final XTCircleImageView image;
    private Context mContext;

    public BanListItemViewHolder(final View itemView) {
        super(itemView);
        this.mContext = itemView.getContext();
        this.image = itemView.findViewById(R.id.banned_user_item_image);
        this.name = itemView.findViewById(R.id.banned_user_item_name);
    }

    @Override
    public void reset() {
        // Returns the name field to its loading placeholder before the holder is reused.
        name.resetLoader();
    }

    @Override
    public void setData(final BannedUser item) {
        name.setText(item.getUsername());
        // Requests the THUMB size of the avatar into the circular image view.
        Client.getInstance().getImage(item.getAvatar().getImageUrl(XTImageUrls.Size.THUMB),
                image, 2);
    }
}
