/*
 * Binds one ad to a cell of an inner store list: image, title, localized price, an optional
 * initial-price line and a label image. setData loads the default-size image, chooses how to show
 * the discount text from getDiscount, and hands the label to setLabel, which compares the insert
 * and expiry dates with the current time. The first instance measures the image view and keeps the
 * size in static fields shared by all instances.
 */
package com.nordabex.velvetor.ui.view;

import android.app.Activity;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTImageView;

import java.util.Date;

public class StoreItemInnerListViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAd> {

    private final Activity mActivity;
    public final SquareLoaderImageView image;
    public final LoaderTextView title;
    public final LoaderTextView price;
    public final LoaderTextView initialPrice;
    private final XTImageView label;

    private static Integer imageWidth = null;
    private static Integer imageHeight = null;


    public StoreItemInnerListViewHolder(View itemView, Activity activity) {
        super(itemView);
        mActivity = activity;
        image = (SquareLoaderImageView) itemView.findViewById(R.id.store_inner_list_item_image);
        // Runs only for the first holder created, since the static size fields stay set
        // afterwards.
        if (imageWidth == null && imageHeight == null) {
            image.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            imageWidth = image.getMeasuredWidth();
            imageHeight = image.getMeasuredHeight();
        }
        title = (LoaderTextView) itemView.findViewById(R.id.store_inner_list_item_title);
        price = (LoaderTextView) itemView.findViewById(R.id.store_inner_list_item_price);
        initialPrice = (LoaderTextView) itemView.findViewById(R.id.store_inner_list_item_initial_price);
        label = (XTImageView) itemView.findViewById(R.id.store_ad_label);
    }


    @Override
    public void reset() {
        image.resetLoader();
        title.resetLoader();
        price.resetLoader();
        initialPrice.resetLoader();
    }

    @Override
    public void setData(final XTAd item) {

        String localizedValue_price = item.getLocalizedPrice();
        Resources resources = itemView.getContext().getResources();

        Date date_now = new Date();
        long now = date_now.getTime();

        // The label is recomputed on every bind, so a recycled cell never keeps the previous ad's
        // label.
        setLabel(item.getDateInsert(), item.getDateExpiry(), resources);

        Client.getInstance().getImage(
                item.imageUrls.getImageUrl(XTImageUrls.Size.DEFAULT),
                image,
                item.type == AdType.PRODUCT ? 0 : 1);

        title.setText(item.title);
        price.setText(localizedValue_price);

        // getDiscount selects the display mode; any value other than -1, 0 or 1 leaves
        // initialPrice as the previous bind left it.
        switch (item.getDiscount()) {
            case -1:
                // Hide the field
                initialPrice.setVisibility(View.GONE);
                break;
            case 1:
                // Show the discount text as it is
                String localizedValue_initial = item.getDiscountText();
                initialPrice.setText(localizedValue_initial);
                initialPrice.setVisibility(View.VISIBLE);

                break;
            case 0:
                // Strike through the discount text and show it
                String text = item.getDiscountText();
                SpannableString spannableString = new SpannableString(text);
                // The span runs from 0 to the text length, so the entire discount text appears
                // struck through.
                spannableString.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                initialPrice.setText(spannableString);
                initialPrice.setVisibility(View.VISIBLE);

                break;
        }
    }


    /**
     * Picks the "new" or "expiring" label from two 48-hour windows. When neither applies, the
     * label is hidden.
     */
    private void setLabel(Date insert, Date expiry, Resources res) {
        // now is read once here, so both windows are measured from the same instant within this
        // call.
        long now = new Date().getTime();
        boolean canInsert_new = false;
        boolean canInsert_expiring = false;

        if (insert != null) {
            long insert_diff = now - insert.getTime();
            // The window is 1000*60*60*24*2 = 172,800,000 ms, which fits in an int; a future
            // insert date gives a negative difference and also counts as new.
            if (insert_diff < (1000 * 60 * 60 * 24 * 2)) { // 48 hours
                canInsert_new = true;
            }
        }

        if (expiry != null) {
            long expiry_diff = expiry.getTime() - now;
            // An expiry already in the past gives a negative difference, so expired ads still get
            // the expiring label.
            if (expiry_diff < (1000 * 60 * 60 * 24 * 2)) { // 48 hours
                canInsert_expiring = true;
            }
        }

        if (!canInsert_expiring && !canInsert_new) {
            label.setVisibility(View.GONE);
        }

        // When both flags are set, the new image overwrites the expiring one below, and the last
        // block then makes the final choice.
        if (canInsert_expiring) {
            label.setVisibility(View.VISIBLE);
            // The drawable is found by the name stored in a string resource; getIdentifier returns
            // 0 when no drawable has that name.
            int label_expiring_id = res.getIdentifier(
                    res.getString(R.string.ad_label_expiring_name),
                    "drawable",
                    VelveTorApplication.getAppContext().getPackageName());
            label.setCustomImage(label_expiring_id);
        }

        if (canInsert_new) {
            label.setVisibility(View.VISIBLE);
            int label_new_id = res.getIdentifier(
                    res.getString(R.string.ad_label_new_name),
                    "drawable",
                    VelveTorApplication.getAppContext().getPackageName());
            label.setCustomImage(label_new_id);
        }

        if (canInsert_expiring && canInsert_new) {
            // Both apply: choose one by comparing the two time distances
            int label_new_id = res.getIdentifier(
                    res.getString(R.string.ad_label_new_name),
                    "drawable",
                    VelveTorApplication.getAppContext().getPackageName());
            int label_expiring_id = res.getIdentifier(
                    res.getString(R.string.ad_label_expiring_name),
                    "drawable",
                    VelveTorApplication.getAppContext().getPackageName());
            // Example: inserted 10 hours ago and expiring in 30 hours, 10 < 30 picks the expiring
            // image; inserted 40 hours ago and expiring in 5, the new image is chosen.
            int which = (now - insert.getTime()) < (expiry.getTime() - now) ? label_expiring_id : label_new_id;
            label.setCustomImage(which);
        }
    }

}
