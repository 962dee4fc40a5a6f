/*
 * Shows the followed side of a FollowLink: that user's avatar, name, and ad count. It mirrors the
 * follower row but reads item.followed instead of item.follower. A menu button is kept in a field
 * and sent through the adapter's inner-click path.
 */
package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class FollowingItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<FollowLink> {

    private Context mContext;
    private final XTCircleImageView image;
    private final LoaderTextView name;
    private final LoaderTextView ads;
    /**
     * Kept as a field so the button reference lasts for the life of the holder, although only the
     * constructor uses it.
     */
    private final AppCompatImageButton menu;

    public FollowingItemViewHolder(View itemView) {
        super(itemView);

        mContext = itemView.getContext();
        image = itemView.findViewById(R.id.following_item_image);
        name  = itemView.findViewById(R.id.following_item_name);
        ads = itemView.findViewById(R.id.following_item_XTAds);
        menu = itemView.findViewById(R.id.following_item_menu);
        addInnerClickListener(menu);
    }

    @Override
    public void reset() {
        // The avatar is not reset here; the next setData call loads a new one over it.
        name.resetLoader();
        ads.resetLoader();
    }

    @Override
    public void setData(FollowLink item) {
        Resources resources = itemView.getResources();
        // This row is about the user being followed, so the followed user is shown, not the
        // follower.
        User user = item.followed;
        // Regular users are named by username; every other account type falls back to its store
        // name.
        name.setText((user.accountType == User.AccountType.USER) ? user.username : user.getStoreName());
        // For example, adCounter 12 is shown as 12, a space, then the localized ads label.
        ads.setText(user.adCounter + " " + mContext.getResources().getString(R.string.ads));
        Client.getInstance().getImage(user.avatar.getImageUrl(XTImageUrls.Size.THUMB), image, 2);
    }
}
