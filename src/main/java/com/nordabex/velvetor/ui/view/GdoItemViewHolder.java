/*
 * Binds a campaign item to a list row with its name, prices, discount, and thumbnail, using the
 * same price and discount rules as the grid cell. The image container is exposed, so the adapter
 * can read it or resize it with new layout params. The first holder measures the image, and the
 * size is kept in static fields shared by every instance.
 */
package com.nordabex.velvetor.ui.view;

import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoImageView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoPriceTextView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoTextView;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class GdoItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<GdoItem> {

    public final GdoTextView title;
    public final GdoPriceTextView price;
    public final GdoTextView full_price;
    public final GdoPriceTextView discount;
    public final GdoImageView image;
    public final RelativeLayout image_container;
    /**
     * Static, so every holder of this class shares the one measurement taken by the first
     * constructor.
     */
    private static Integer imageWidth;
    private static Integer imageHeight;

    public GdoItemViewHolder(View itemView) {
        super(itemView);

        title = (GdoTextView) itemView.findViewById(R.id.gdo_item_title);
        price = (GdoPriceTextView) itemView.findViewById(R.id.gdo_item_price);
        full_price = (GdoTextView) itemView.findViewById(R.id.gdo_item_full_price);
        discount = (GdoPriceTextView) itemView.findViewById(R.id.gdo_item_discount);
        image = (GdoImageView) itemView.findViewById(R.id.GDO_item_image);
        image_container = itemView.findViewById(R.id.gdo_image_container);

        // The block runs only while both cached sizes are null, which is before the first holder
        // has been built.
        if ((imageHeight == null) && (imageWidth == null)) {
            image.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);

            imageWidth = image.getMeasuredWidth();
            imageHeight = image.getMeasuredHeight();
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void setData(GdoItem item) {
        FormatUtils formatter = FormatUtils.getInstance();
        title.setText(item.name);
        // When the price or the currency is missing, the price view keeps whatever visibility and
        // text it already had.
        if ((item.price != null) && (item.currency != null)) {
            price.setVisibility(View.VISIBLE);
            price.setText(formatter.currencyFormatAlwaysTwoDecimal(item.price.doubleValue(), item.currency));
        }
        if ((item.full_price != null) && (item.currency != null)) {
            full_price.setVisibility(View.VISIBLE);
            full_price.setText(formatter.currencyFormatAlwaysTwoDecimal(item.full_price.doubleValue(), item.currency));
            // Strike-through is added on top of the existing flags, which marks this as the
            // original price next to the current one.
            full_price.setPaintFlags(full_price.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // With a discount, both prices turn INVISIBLE and the discount shows as a percentage, so
        // 15 shows 15%. Without one, the discount view is INVISIBLE rather than GONE, so it keeps
        // its space.
        if (item.discount != null) {
            price.setVisibility(View.INVISIBLE);
            full_price.setVisibility(View.INVISIBLE);
            discount.setVisibility(View.VISIBLE);
            discount.setText(item.discount + "%");
        } else {
            discount.setVisibility(View.INVISIBLE);
        }
        // The thumbnail URL is parsed into a Uri before being handed to the custom image view.
        image.setGdoImage(Uri.parse(item.image_url.getImageUrl(XTImageUrls.Size.THUMB)));
    }

    /**
     * Returns the container itself, so a caller can read or change its current layout params.
     */
    public RelativeLayout getImageContainer() {
        return image_container;
    }

    /**
     * Replaces the container's layout params outright, so the caller must supply complete params
     * for the container's parent layout.
     */
    public void setLayoutParamsImage(ViewGroup.LayoutParams params) {
        image_container.setLayoutParams(params);
    }

}
