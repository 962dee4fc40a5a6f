/*
 * Card for an ad shown over a map. Its binding is close to AdItemViewHolder's, but it sets the
 * title and price colours on every bind and writes the discount text into one field that is never
 * hidden. The distance is always computed from the coordinates. The image size is measured once
 * into static fields, and a per-holder AdFavoriteClickListener receives each bound ad through
 * setAd.
 */
package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.ad.AdFavoriteClickListener;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class AdMapItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAd> {

    public SquareLoaderImageView image;
    public LoaderTextView title;
    public LoaderTextView price;
    public LoaderTextView fullPriceOrDiscount;
    public LoaderTextView distance;
    private Context mContext;

    /**
     * These statics belong to this class alone and are separate from AdItemViewHolder's, so each
     * class measures once.
     */
    private static Integer imageHeight;
    private static Integer imageWidth;

    private AdFavoriteClickListener adFavoriteClickListener;

    public AdMapItemViewHolder(View itemView, Context c) {
        super(itemView);
        mContext = c;
        title = itemView.findViewById(R.id.XTAd_item_title);
        price = itemView.findViewById(R.id.XTAd_item_price);
        fullPriceOrDiscount = itemView.findViewById(R.id.XTAd_item_full_price);
        distance = itemView.findViewById(R.id.XTAd_item_distance);
        image = itemView.findViewById(R.id.XTAd_item_image);


        if (imageWidth == null && imageHeight == null) {
            image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
            imageWidth = image.getMeasuredWidth();
            imageHeight = image.getMeasuredHeight();
        }



        adFavoriteClickListener = new AdFavoriteClickListener();
    }

    @Override
    public void reset() {
        title.resetLoader();
        price.resetLoader();
        fullPriceOrDiscount.resetLoader();
        distance.resetLoader();
        image.resetLoader();
    }

    @Override
    public void setData(XTAd item) {
        FormatUtils format = FormatUtils.getInstance();
        title.setText(item.title);
        // The colours are set again on every bind, so a recycled card always ends up with black
        // title text and primary-coloured price text.
        title.setTextColor(mContext.getResources().getColor(R.color.black));
        price.setText(item.getLocalizedPriceFromInputPrice(item.getPriceWithDiscountPercentage().doubleValue()));
        price.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

        // 0 shows the discount text struck through, 1 shows it plain, and -1 writes a single space
        // instead of hiding the view. Any other value leaves the earlier text.
        int discount = item.getDiscount();
        switch (discount) {
            case 0: {
                String priceDiscount = item.getDiscountText();
                SpannableString spanString = new SpannableString(priceDiscount);
                spanString.setSpan(new StrikethroughSpan(), 0, priceDiscount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.fullPriceOrDiscount.setText(spanString);
                break;
            }
            case 1: {
                String priceDiscount = item.getDiscountText();
                this.fullPriceOrDiscount.setText(priceDiscount);
                break;
            }
            case -1: {
                fullPriceOrDiscount.setText(" ");
                break;
            }
        }

        // A null result leaves the previous card's distance text in place.
        String distanceStr = FormatUtils.getInstance().distanceFormat(mContext, item.latitude, item.longitude);
        if(distanceStr != null){
            distance.setText(distanceStr);
        }
        Client c = Client.getInstance();
        // Same mapping as the other holders, written the other way round: PRODUCT gives 0 and
        // every other type gives 1.
        c.getImage(item.imageUrls.getImageUrl(XTImageUrls.Size.THUMB), image,
                item.type != AdType.PRODUCT ? 1 : 0
        );
        adFavoriteClickListener.setAd(item);
    }
}
