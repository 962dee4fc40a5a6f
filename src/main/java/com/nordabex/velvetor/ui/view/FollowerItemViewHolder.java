/*
 * Shows the follower side of a FollowLink: their avatar, their name, and a count of their ads. A
 * menu button in the row is wired to the adapter's inner-click path, so menu taps are reported
 * apart from row taps.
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

public class FollowerItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<FollowLink> {

    private final XTCircleImageView image;
    private final LoaderTextView name;
    private final LoaderTextView ads;
    private Context mContext;

    public FollowerItemViewHolder(View itemView) {
        super(itemView);

        mContext = itemView.getContext();
        image = itemView.findViewById(R.id.follower_item_image);
        name  = itemView.findViewById(R.id.follower_item_name);
        ads = itemView.findViewById(R.id.follower_item_XTAds);
        // The menu button is only registered for clicks and is not kept in a field, because
        // nothing in this holder changes it later.
        addInnerClickListener((AppCompatImageButton) itemView.findViewById(R.id.follower_item_menu));
    }

    @Override
    public void reset() {
        // Only the text loaders are reset; the avatar is replaced the next time setData runs.
        name.resetLoader();
        ads.resetLoader();
    }

    @Override
    public void setData(FollowLink item) {
        Resources resources = itemView.getResources();
        User user = item.follower;
        // USER accounts show their username; any other account type shows its store name.
        name.setText((user.accountType == User.AccountType.USER) ? user.username : user.getStoreName());
        // The count is joined to the localized ads string with a space, so a user with adCounter 5
        // shows 5 followed by that string.
        ads.setText(user.adCounter + " " + mContext.getResources().getString(R.string.ads));
        Client.getInstance().getImage(user.avatar.getImageUrl(XTImageUrls.Size.THUMB), image, 2);
    }
}
