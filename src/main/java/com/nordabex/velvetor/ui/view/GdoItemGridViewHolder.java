/*
 * Binds a campaign item to a grid cell by showing its name, its current and full prices in the
 * item's currency, a discount percentage, and a thumbnail. When a discount is present it takes the
 * place of both prices. The image is measured on every construction; nothing is cached.
 */
package com.nordabex.velvetor.ui.view;

import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoImageView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoPriceTextView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoTextView;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class GdoItemGridViewHolder extends BaseRecyclerAdapter.BaseViewHolder<GdoItem> {

    public final GdoTextView title;
    public final GdoPriceTextView price;
    public final GdoPriceTextView discount;
    public final GdoTextView full_price;
    public final GdoImageView image;

    public GdoItemGridViewHolder(View itemView) {
        super(itemView);

        title = (GdoTextView)itemView.findViewById(R.id.gdo_item_title);
        price = (GdoPriceTextView)itemView.findViewById(R.id.gdo_item_price);
        full_price = (GdoTextView)itemView.findViewById(R.id.gdo_item_full_price);
        discount = (GdoPriceTextView)itemView.findViewById(R.id.gdo_item_discount);
        image  = (GdoImageView) itemView.findViewById(R.id.GDO_item_image);
        // Measures the image each time a holder is built, and the result is not kept.
        image.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
    }

    @Override
    public void reset() {
        // Only the title loader is reset; the price views are updated by setData.
        title.resetLoader();
    }

    @Override
    public void setData(GdoItem item) {
        FormatUtils formatter = FormatUtils.getInstance();
        title.setText(item.name);
        // The price is shown only when both the amount and the currency are present. If either is
        // null, this view's visibility and text are left as they were.
        if ((item.price != null) && (item.currency != null)) {
            price.setVisibility(View.VISIBLE);
            // The amount goes through doubleValue and is always formatted with two decimals, so 12
            // becomes a value with .00 in the item's currency.
            price.setText(formatter.currencyFormatAlwaysTwoDecimal(item.price.doubleValue(), item.currency));
        }
        if ((item.full_price != null) && (item.currency != null)) {
            full_price.setVisibility(View.VISIBLE);
            full_price.setText(formatter.currencyFormatAlwaysTwoDecimal(item.full_price.doubleValue(), item.currency));
            // OR-ing in the strike-through flag keeps the existing paint flags, and applying it
            // again on a recycled row has no further effect.
            full_price.setPaintFlags(full_price.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // A discount hides both prices with INVISIBLE, which keeps their space, and shows the
        // percentage; a discount of 20 reads 20%. Without a discount the badge is GONE and takes
        // no space in the cell.
        if (item.discount != null) {
            price.setVisibility(View.INVISIBLE);
            full_price.setVisibility(View.INVISIBLE);
            discount.setVisibility(View.VISIBLE);
            discount.setText(item.discount + "%");
        } else {
            discount.setVisibility(View.GONE);
        }
        // The thumbnail URL is parsed into a Uri, so item.image_url must be present.
        image.setGdoImage(Uri.parse(item.image_url.getImageUrl(XTImageUrls.Size.THUMB)));
    }

}
