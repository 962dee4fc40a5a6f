package com.nordabex.velvetor.ui.view;

import android.graphics.Color;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nex3z.notificationbadge.NotificationBadge;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

/**
 * Binds one notification row: date, message, an optional unread dot, and a title plus avatar or ad
 * image depending on the notification type.
 */
public class NotificationItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTNotification> {

    public LoaderTextView title;
    public LoaderTextView description;
    public LoaderTextView date;
    public XTCircleImageView imageCircle;
    public SquareLoaderImageView imageSquare;
    public NotificationBadge badge;

    /**
     * When true, the unread dot is never shown.
     */
    public boolean isUnreadOnly = false;

    /**
     * Static, so only the first holder created measures; every later holder skips the block below.
     */
    private static Integer imageWidth = null;
    private static Integer imageHeight = null;

    public NotificationItemViewHolder(View itemView, boolean unreadOnly) {
        super(itemView);

        isUnreadOnly = unreadOnly;

        date = (LoaderTextView) itemView.findViewById(R.id.notification_item_date);
        title = (LoaderTextView) itemView.findViewById(R.id.notification_item_title);
        description = (LoaderTextView) itemView.findViewById(R.id.notification_item_description);
        imageCircle = (XTCircleImageView) itemView.findViewById(R.id.notification_item_image);
        imageSquare = (SquareLoaderImageView) itemView.findViewById(R.id.deal_item_image);


        // Both image views are measured, but the square image runs second, so its size is what
        // remains in the fields.
        if (imageWidth == null && imageHeight == null) {
            imageCircle.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            imageWidth = imageCircle.getMeasuredWidth();
            imageHeight = imageCircle.getMeasuredHeight();

            imageSquare.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            imageWidth = imageSquare.getMeasuredWidth();
            imageHeight = imageSquare.getMeasuredHeight();
        }

        badge = (NotificationBadge) itemView.findViewById(R.id.notification_item_badge);
    }

    @Override
    public void reset() {
        date.resetLoader();
        title.resetLoader();
        description.resetLoader();
    }

    @Override
    public void setData(final XTNotification item) {

        date.setText(FormatUtils.getInstance().prettyStringFromDateWithTimeZone(item.date_insert));

        description.setText(item.message);

        // Hidden by default; only the types that carry a sender or an ad make it visible again.
        title.setVisibility(View.GONE);

        if (isUnreadOnly) {
            // In unread-only mode the badge stays hidden for every row.
            badge.setVisibility(View.INVISIBLE);
        } else {
            if (item.date_read == null) {
                badge.setVisibility(View.VISIBLE);
                // A count of 1 with transparent text draws the badge as a plain dot with no
                // visible number.
                badge.setNumber(1);
                badge.setTextColor(Color.TRANSPARENT);

            } else {
                badge.setVisibility(View.INVISIBLE);
            }
        }

        // Types 1 and 101, and unknown types, change neither image view, so they keep whatever the
        // previous bind set.
        switch (item.type.getType()) {
            case 1:
                // No image, text only
                break;
            case 101:
                break;
            case 120:
                // Sender avatar in the circle image
                title.setVisibility(View.VISIBLE);
                // Type 120 requires item.sender to be non-null.
                title.setText(item.sender.username);

                imageCircle.setVisibility(View.VISIBLE);
                ((CardView) imageSquare.getParent()).setVisibility(View.INVISIBLE);

                // Without an avatar, no load is started for the circle image.
                if (item.sender.avatar != null) {
                    Client.getInstance().getImage(
                            item.sender.avatar.getImageUrl(XTImageUrls.Size.THUMB),
                            imageCircle,
                            2);
                }
                break;
            case 201:
                // Ad image in the square image
                title.setVisibility(View.VISIBLE);
                // Types 201, 211 and 221 require item.ad to be non-null and bind it the same way.
                title.setText(item.ad.title);

                imageCircle.setVisibility(View.INVISIBLE);
                ((CardView) imageSquare.getParent()).setVisibility(View.VISIBLE);

                if (item.ad.imageUrls != null) {
                    Client.getInstance().getImage(
                            item.ad.imageUrls.getImageUrl(XTImageUrls.Size.THUMB),
                            imageSquare,
                            item.ad.type == AdType.PRODUCT ? 0 : 1);
                }

                break;
            case 211:
                title.setVisibility(View.VISIBLE);
                title.setText(item.ad.title);

                imageCircle.setVisibility(View.INVISIBLE);
                ((CardView) imageSquare.getParent()).setVisibility(View.VISIBLE);

                if (item.ad.imageUrls != null) {
                    Client.getInstance().getImage(
                            item.ad.imageUrls.getImageUrl(XTImageUrls.Size.THUMB),
                            imageSquare,
                            item.ad.type == AdType.PRODUCT ? 0 : 1);
                }
                break;
            case 221:
                title.setVisibility(View.VISIBLE);
                title.setText(item.ad.title);

                imageCircle.setVisibility(View.INVISIBLE);
                ((CardView) imageSquare.getParent()).setVisibility(View.VISIBLE);

                if (item.ad.imageUrls != null) {
                    Client.getInstance().getImage(
                            item.ad.imageUrls.getImageUrl(XTImageUrls.Size.THUMB),
                            imageSquare,
                            item.ad.type == AdType.PRODUCT ? 0 : 1);
                }
                break;
            case 301:
                // Image of the deal's ad in the square image
                title.setVisibility(View.VISIBLE);
                // Type 301 requires both item.deal and item.deal.ad to be non-null.
                title.setText(item.deal.ad.title);

                imageCircle.setVisibility(View.INVISIBLE);
                ((CardView) imageSquare.getParent()).setVisibility(View.VISIBLE);

                if (item.deal.ad.imageUrls != null) {
                    Client.getInstance().getImage(
                            item.deal.ad.imageUrls.getImageUrl(XTImageUrls.Size.THUMB),
                            imageSquare,
                            item.deal.ad.type == AdType.PRODUCT ? 0 : 1);
                }
                break;
            default:
                break;
        }
    }

}
