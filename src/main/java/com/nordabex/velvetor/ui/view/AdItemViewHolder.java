/*
 * Cell for an ad in a list or grid. It shows the title, the discounted price, an optional line
 * with the original price or discount, the distance, a thumbnail, and a label that marks ads as
 * new or close to expiring. setData drives all the binding. setLabel compares the insert and
 * expiry dates with the current time, using a 48-hour window. setViewSelected shows or hides a
 * selection overlay independently of the bound data. The image size is measured once and kept in
 * static fields shared by every instance.
 */
package com.nordabex.velvetor.ui.view;

import android.app.Activity;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTImageView;

import java.util.Date;

public class AdItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAd> {
    public final SquareLoaderImageView image;
    public final LoaderTextView title;
    private final XTImageView label;
    public final LoaderTextView price;
    public final LoaderTextView distance;
    public final LoaderTextView fullPrice;


    public final LinearLayoutCompat overlay;

    /**
     * Static, so the first holder created fills both values and later holders skip measuring.
     */
    private static Integer imageHeight;
    private static Integer imageWidth;
    private Activity mActivity;

    private View mItemView;

    public AdItemViewHolder(View itemView, Activity activity) {
        super(itemView);
        mItemView = itemView;
        mActivity = activity;
        title = itemView.findViewById(R.id.XTAd_item_title);
        price = itemView.findViewById(R.id.XTAd_item_price);
        distance = itemView.findViewById(R.id.XTAd_item_distance);
        label = itemView.findViewById(R.id.XTAd_item_label);
        image = itemView.findViewById(R.id.XTAd_item_image);
        overlay = itemView.findViewById(R.id.XTad_image_overlay);
        fullPrice = itemView.findViewById(R.id.XTAd_item_full_price);

        // Both statics are set together right below, so this block runs only for the first
        // instance.
        if (imageWidth == null && imageHeight == null) {
            image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
            imageWidth = image.getMeasuredWidth();
            imageHeight = image.getMeasuredHeight();
        }

    }

    @Override
    public void reset() {
        title.resetLoader();
        price.resetLoader();
        distance.resetLoader();
        image.resetLoader();
    }

    @Override
    public void setData(XTAd item) {
        FormatUtils format = FormatUtils.getInstance();
        Resources r = itemView.getContext().getResources();
        title.setText(item.title);

        setLabel(item.getDateInsert(), item.getDateExpiry(), r);

        // Shows the price after the discount percentage is applied, formatted by the ad itself.
        price.setText(item.getLocalizedPriceFromInputPrice(item.getPriceWithDiscountPercentage().doubleValue()));

        // 0 shows the discount text struck through, 1 shows it plain, and -1 hides it. Any other
        // value matches no case, so fullPrice keeps whatever an earlier bind put there.
        int discount = item.getDiscount();
        switch (discount) {
            case 0: {
                String priceDiscount = item.getDiscountText();
                SpannableString spanString = new SpannableString(priceDiscount);
                spanString.setSpan(new StrikethroughSpan(), 0, priceDiscount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fullPrice.setText(spanString);
                fullPrice.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                String priceDiscount = item.getDiscountText();
                fullPrice.setText(priceDiscount);
                fullPrice.setVisibility(View.VISIBLE);
                break;
            }
            case -1: {
                // INVISIBLE keeps the view's space in the layout, so the row height does not
                // change between ads with and without a discount.
                fullPrice.setVisibility(View.INVISIBLE);
                break;
            }
        }

        // A distance supplied with the ad is preferred; otherwise it is computed from the
        // coordinates. A null result leaves the previous row's text in place.
        if (item.distance != null ) {
            distance.setText(format.distanceFormatWithoutCalculation(item.distance.floatValue()));
        } else {
            String distanceStr = FormatUtils.getInstance().distanceFormat(mActivity, item.latitude, item.longitude);
            if(distanceStr != null){
                distance.setText(distanceStr);
            }
        }


        // Passes 0 for PRODUCT ads and 1 for every other type.
        Client.getInstance()
                .getImage(item.imageUrls.getImageUrl(XTImageUrls.Size.THUMB), this.image,
                        item.type == AdType.PRODUCT ? 0: 1
                );
    }

    public void setViewSelected(boolean selected) {
        if (selected) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }


    /**
     * Either date may be null, which skips that check.
     */
    private void setLabel(Date insertDate, Date expiryDate, Resources r) {
        boolean isNew = false;
        boolean isExpiring = false;

        Date rightNow = new Date();


        long rightNowMillis = rightNow.getTime();
        if (insertDate != null && (rightNowMillis - insertDate.getTime()) < 172800000 ) { //If duration between now and write date is less than 48hrs (172800000 millis)
            label.setVisibility(View.VISIBLE); //Be sure it's visible
            isNew = true;

            // The drawable is looked up by a name stored in a string resource; getIdentifier
            // returns 0 when no drawable has that name.
            int resId = r.getIdentifier(r.getString(R.string.ad_label_new_name), "drawable", VelveTorApplication.getAppContext().getPackageName());
            this.label.setCustomImage(resId);
        }

        if (expiryDate != null) {
            long timeTillExpiration = expiryDate.getTime() - rightNowMillis;

            // An ad that has already expired gives a negative value, which is also below the
            // limit. For example, expiry 5 hours ago gives -18000000, so the ad is labelled
            // expiring.
            if (timeTillExpiration < 172800000 ) { //If duration between now and expiry date is less than 48hrs (172800000 millis)
                label.setVisibility(View.VISIBLE); //Be sure it's visible
                isExpiring = true;

                int resId = r.getIdentifier(r.getString(R.string.ad_label_expiring_name), "drawable", VelveTorApplication.getAppContext().getPackageName());
                this.label.setCustomImage(resId);
            }
        }

        // Hiding the label here clears a label left over from an earlier bind when neither
        // condition holds now.
        if (!isNew && !isExpiring) {
            label.setVisibility(View.GONE);
        }

        // Both flags true means insertDate and expiryDate are both non-null here. Example: inserted
        // 10 hours ago and expiring in 30 hours gives 10 < 30, so the expiring icon wins.
        if (isNew && isExpiring) { //If both apply, choose a single icon by comparing the two durations
            // Looks up both ids again because the branches above may have set either icon first.
            int resIdNew = r.getIdentifier(r.getString(R.string.ad_label_new_name), "drawable", VelveTorApplication.getAppContext().getPackageName());
            int resIdExpiring = r.getIdentifier(r.getString(R.string.ad_label_expiring_name), "drawable", VelveTorApplication.getAppContext().getPackageName());

            //Time elapsed since write shorter than time remaining till expiry shows expiring, otherwise new
            if ((rightNowMillis - insertDate.getTime()) < (expiryDate.getTime() - rightNowMillis)) { //EXPIRING
                this.label.setCustomImage(resIdExpiring);
            } else { //NEW
                this.label.setCustomImage(resIdNew);
            }
        }
    }
}
