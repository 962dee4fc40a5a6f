/*
 * Binds an XTAd to a dashboard row: title, insert date, expiry date or a no-expiry message, visit
 * count and a medium-size image. A tap opens the ad's detail screen inside MainActivity. The class
 * extends RecyclerView.ViewHolder directly and has no reset, so each bind sets every field again.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;

import java.util.Date;

public class DashboardItemViewHolder extends RecyclerView.ViewHolder {
    private LoaderTextView title;
    private LoaderTextView date_insert;
    private LoaderTextView date_expiry;
    private LoaderTextView visits;
    private SquareLoaderImageView image;


    public DashboardItemViewHolder(final View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.dashboard_most_viewed_item_title);
        date_insert = itemView.findViewById(R.id.dashboard_most_viewed_item_date_insert);
        date_expiry = itemView.findViewById(R.id.dashboard_most_viewed_item_date_expiry);
        visits = itemView.findViewById(R.id.dashboard_most_viewed_item_visits);
        image = itemView.findViewById(R.id.dashboard_most_viewed_item_image);
    }

    public void setData(final XTAd ad) {
        title.setText(ad.title);

        FormatUtils formatUtils = FormatUtils.getInstance();

        // Dates are shown without hours through FormatUtils' secondary format.
        String dataInsertString = formatUtils.getPrettyDateSecondaryFormatNoHours(ad.getDateInsert());
        date_insert.setText(dataInsertString);

        Date expiryDate = ad.getDateExpiry();
        // A missing expiry date shows a fixed string resource instead of a formatted date.
        if (expiryDate == null) {
            date_expiry.setText(VelveTorApplication.getAppContext().getResources().getString(R.string.dashboard_most_viewed_ads_no_expiry_date));
        } else {
            String dataExpiryString = formatUtils.getPrettyDateSecondaryFormatNoHours(expiryDate);
            date_expiry.setText(dataExpiryString);
        }

        visits.setText(ad.getVisits());
        // Loads the MEDIUM image url into the square loader view through Client.
        Client.getInstance().getImage(ad.imageUrls.getImageUrl(XTImageUrls.Size.MEDIUM), image, 2);

        // The listener is replaced on every bind, so a recycled row opens the ad it now shows.
        itemView.setOnClickListener(v -> {
            // Assumes the last activity Client recorded is a MainActivity; the cast throws if it
            // is another activity.
            MainActivity mainActivity = ((MainActivity) Client.getInstance().getLastActivityDisplayed());
            // The detail fragment takes the ad id as a primitive long.
            mainActivity.pushFragment(AdDetailFragment.newInstance(ad.getId().longValue()));
        });
    }
}
