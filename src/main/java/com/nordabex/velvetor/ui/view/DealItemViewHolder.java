/*
 * Binds one deal to a list row by showing its update date, the last action's HTML text, the ad
 * thumbnail, the other party's avatar, the ad title and an unread-action badge. The constructor
 * caches the signed-in user's id, and setData uses it to pick which party's avatar to show. The
 * image size is measured once and kept in static fields shared by every instance. Clipping is
 * turned off up the secondary image's parent chain, so the avatar can draw outside its parents'
 * bounds.
 */
package com.nordabex.velvetor.ui.view;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nex3z.notificationbadge.NotificationBadge;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class DealItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTDeal> {

    public LoaderTextView date;
    public LoaderTextView title;
    public LoaderTextView description;
    NotificationBadge notificationBadge;
    public SquareLoaderImageView image;
    public XTCircleImageView secondaryImage;

    /**
     * Static and shared by every holder of this class; both stay null until the first constructor
     * run measures the image.
     */
    private static Integer imageWidth;
    private static Integer imageHeight;
    /**
     * Current user's id, parsed once per holder so that each setData call can compare it against
     * the buyer without going back to the client.
     */
    private final long myID;

    public DealItemViewHolder(View itemView) {
        super(itemView);

        date = (LoaderTextView) itemView.findViewById(R.id.deal_item_date);
        title = (LoaderTextView) itemView.findViewById(R.id.deal_item_title);
        description = (LoaderTextView) itemView.findViewById(R.id.deal_item_description);
        image = (SquareLoaderImageView) itemView.findViewById(R.id.deal_item_image);
        secondaryImage = (XTCircleImageView) itemView.findViewById(R.id.deal_item_secondary_image);
        notificationBadge = itemView.findViewById(R.id.deal_item_badge_notification_count);
        // Only the first holder created measures the image, because after that both cached values
        // are non-null.
        if ((imageHeight == null) && (imageWidth == null)) {
            image.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);

            imageWidth = image.getMeasuredWidth();
            imageHeight = image.getMeasuredHeight();
        }
        // Long.parseLong throws NumberFormatException if the client returns a null or non-numeric
        // id, so construction fails in that case.
        myID = Long.parseLong(Client.getInstance().getUserId());
        // Clicks on the description are sent through the base adapter's inner-click path instead
        // of the row click.
        addInnerClickListener(description);
        disableClipOnParents(secondaryImage);
    }

    /**
     * Walks upward from v and calls setClipChildren(false) on each ViewGroup it reaches. It stops
     * at the first view whose parent is null or is not a View, and it leaves that topmost view
     * unchanged. Only ancestors that are attached when it runs are affected.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ((ViewGroup)v).setClipChildren(false);
        }

        if (v.getParent() instanceof View) {
            disableClipOnParents((View) v.getParent());
        }

    }

    @Override
    public void reset() {
        // Only the three text loaders are reset; the two images keep their content until setData
        // loads new ones.
        date.resetLoader();
        title.resetLoader();
        description.resetLoader();
    }

    @Override
    public void setData(XTDeal deal) {
        String date_str;

        date_str = FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(deal.date_update);
        date.setText(date_str);
        // A deal with no last action gets a single space, which replaces any text left over from a
        // recycled row.
        if (deal.lastAction != null) {
            // API 24 and later take the compact-mode overload; older versions fall back to the
            // single-argument Html.fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                description.setText(Html.fromHtml(deal.lastAction.desc, Html.FROM_HTML_MODE_COMPACT));
            } else{
                description.setText(Html.fromHtml(deal.lastAction.desc));
            }
        } else {
            description.setText(" ");
        }
        // The last argument is 0 for PRODUCT ads and 1 for any other ad type.
        Client.getInstance().getImage(deal.ad.imageUrls.getImageUrl(XTImageUrls.Size.THUMB), image, deal.ad.type == AdType.PRODUCT ? 0 : 1);
        // show the avatar of the other party in the deal
        User otherUser = deal.buyerUser.getIdLong() == myID ? deal.sellerUser : deal.buyerUser;
        Client.getInstance().getImage(otherUser.avatar.getImageUrl(XTImageUrls.Size.THUMB), secondaryImage, 2);
        title.setText(deal.getAd().title);
        // With action_to_read 3 the badge is shown with 3. With 0 or a negative value it is hidden
        // and reset to 0, so a recycled row never keeps an old count.
        if (deal.action_to_read > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setNumber(deal.action_to_read);
        } else {
            notificationBadge.setVisibility(View.GONE);
            notificationBadge.setNumber(0);
        }
    }

}
