/*
 * Binds one XTBadge to a list row: title, description, an icon taken from a drawable resource, and
 * a completed or not-completed marker. Completion also picks the icon tint and the title color.
 * reset does nothing, so setData sets every view on each bind, and recycled rows keep no state
 * from an earlier badge.
 */
package com.nordabex.velvetor.ui.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTBadge;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTImageView;

public class BadgeItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTBadge> {

    public AppCompatTextView title;
    public AppCompatTextView description;
    public XTImageView image;
    public XTAppCompatImageView imageCompleted;
    public XTAppCompatImageView imageNotCompleted;

    public BadgeItemViewHolder(final View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.badge_view_title);
        description = itemView.findViewById(R.id.badge_view_description);
        image = itemView.findViewById(R.id.badge_view_image);
        imageCompleted = itemView.findViewById(R.id.badge_view_image_completed);
        imageNotCompleted = itemView.findViewById(R.id.badge_view_image_not_completed);
    }

    /**
     * Nothing to clear, because setData overwrites every view it touches.
     */
    @Override
    public void reset() {
    }

    @Override
    public void setData(final XTBadge badge) {
        title.setText(badge.title);
        // The icon is loaded from the application context's resources by the badge's resource id,
        // with the application theme.
        Drawable drawable = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(),
                badge.resourceId, VelveTorApplication.getAppContext().getTheme());
        image.setImageDrawable(drawable);

        description.setText(badge.desc);

        // Both branches set the same five properties, so a recycled row never keeps the other
        // state's marker or colors.
        if(badge.completed) {
            imageCompleted.setVisibility(View.VISIBLE);
            imageNotCompleted.setVisibility(View.GONE);

            // SRC_IN replaces the icon's colors with the tint and keeps its alpha, so the shape
            // stays while the color signals completion.
            image.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.badgeTintCompleted), PorterDuff.Mode.SRC_IN);

            title.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray));

        } else {
            imageCompleted.setVisibility(View.GONE);
            imageNotCompleted.setVisibility(View.VISIBLE);

            image.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.badgeTintNotCompleted), PorterDuff.Mode.SRC_IN);

            title.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorAdDetailLightGray));
        }
    }
}
