/*
 * Binds one feedback action to a list row with its date, message, ad thumbnail, buyer avatar,
 * buyer username and an icon. Whether the feedback is positive decides both the message colour and
 * the icon. As in the other list holders, the image size is measured only by the first instance
 * and then cached in static fields.
 */
package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class FeedbackItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAction> {

            public LoaderTextView date;
            public LoaderTextView title;
            public LoaderTextView description;
            public SquareLoaderImageView image;
            public XTCircleImageView secondaryImage;
            public XTAppCompatImageView smallImage;
            /**
             * Item view's context, captured in the constructor and used for colour lookups in
             * setData.
             */
            private Context context;

            /**
             * Shared by all instances of this holder; set only while both are still null.
             */
            private static Integer imageWidth;
            private static Integer imageHeight;

            public FeedbackItemViewHolder(View itemView) {
                super(itemView);
                date = (LoaderTextView) itemView.findViewById(R.id.feedback_item_date);
                title = (LoaderTextView) itemView.findViewById(R.id.feedback_item_title);
                description = (LoaderTextView) itemView.findViewById(R.id.feedback_item_description);
                image = (SquareLoaderImageView) itemView.findViewById(R.id.feedback_item_image);
                secondaryImage = (XTCircleImageView)itemView.findViewById(R.id.feedback_item_secondary_image);
                smallImage = (XTAppCompatImageView) itemView.findViewById(R.id.feedback_item_small_image);
                context = itemView.getContext();

                // Only the first constructed holder measures the image; later ones skip this
                // block.
                if ((imageHeight == null) && (imageWidth == null)) {
                    image.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);

                    imageWidth = image.getMeasuredWidth();
                    imageHeight = image.getMeasuredHeight();
                }
            }

            @Override
            public void reset() {
                date.resetLoader();
                title.resetLoader();
                description.resetLoader();
                // Unlike the other text-only resets, this one also restarts the loader on the ad
                // image.
                image.resetLoader();
            }

            @Override
            public void setData(XTAction action) {
                String date_str;
                FormatUtils formatUtils;;
                Resources resources;

                formatUtils = FormatUtils.getInstance();;
                resources = itemView.getContext().getResources();

                // Uses the time-zone-aware formatter, so the full date is shown here, unlike the
                // no-hours format used for deals.
                date_str = formatUtils.prettyStringFromDateWithTimeZone(action.date_update);
                date.setText(date_str);

                description.setText(action.feedback_message);
                // Positive feedback gets the dark gray colour and any other value gets red. Both
                // branches set a colour, so a recycled row never keeps the previous colour.
                if (action.feedback_positive) {
                    description.setTextColor(context.getResources().getColor(R.color.VelvetorAdDetailDarkGray));
                } else {
                    description.setTextColor(context.getResources().getColor(R.color.velvetorRed));
                }


                // All image URLs come through action.deal, so the action must carry a deal with an
                // ad and a buyer that has an avatar. The ad's last argument is 0 for PRODUCT and 1
                // otherwise.
                Client.getInstance().getImage(action.deal.ad.imageUrls.getImageUrl(XTImageUrls.Size.THUMB), image, action.deal.ad.type == AdType.PRODUCT ? 0 : 1);
                Client.getInstance().getImage(action.deal.buyerUser.avatar.getImageUrl(XTImageUrls.Size.THUMB), secondaryImage, 2);

                // The title shows the deal's buyer username, the same user whose avatar is loaded
                // just above.
                title.setText(action.deal.buyerUser.username);
                // The icon reads this action's own flag, like the text colour above.
                smallImage.setCustomImage(action.feedback_positive ? R.drawable.ic_add_circle_black_24dp : R.drawable.ic_feedback_minus_red);
            }

}
