/*
 * Shows a notification's message and formatted insert date in a compact list row, and reset
 * restores both text views' loading placeholders. The first holder created also measures the icon
 * view and stores its size for all later holders.
 */
package com.nordabex.velvetor.ui.view;

import android.content.res.Resources;
import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class NotificationMiniItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTNotification> {

    public LoaderTextView description;
    public LoaderTextView date;
    public XTCircleImageView icon;


    /**
     * Static, so the measured icon size is shared by every holder and is taken once per process,
     * by the first one built.
     */
    private static Integer imageWidth = null;
    private static Integer imageHeight = null;

    public NotificationMiniItemViewHolder(View itemView) {
        super(itemView);

        date = (LoaderTextView) itemView.findViewById(R.id.notificationmini_item_date);
        description = (LoaderTextView) itemView.findViewById(R.id.notificationmini_item_description);
        icon = (XTCircleImageView) itemView.findViewById(R.id.notificationmini_item_image);

        if (imageWidth == null && imageHeight == null) {
            icon.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            imageWidth = icon.getMeasuredWidth();
            imageHeight = icon.getMeasuredHeight();
        }
    }

    @Override
    public void reset() {
        date.resetLoader();
        description.resetLoader();
    }

    @Override
    public void setData(final XTNotification item) {

        Resources resources = itemView.getContext().getResources();

        // The insert date is turned into display text by the shared FormatUtils instance; the icon
        // is not set during binding.
        date.setText(FormatUtils.getInstance().prettyStringFromDateWithTimeZone(item.date_insert));
        description.setText(item.message);

    }

}
