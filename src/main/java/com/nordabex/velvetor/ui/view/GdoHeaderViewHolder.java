/*
 * Header row of the campaign screen that loads a medium-size image into a custom image view
 * through the client's Picasso instance. It needs the hosting Activity to be a GdoActivity,
 * because setData casts it to read the campaign. setXTImage lets a caller load any image directly,
 * without the campaign check.
 */
package com.nordabex.velvetor.ui.view;

import android.app.Activity;
import android.view.View;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoImageView;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class GdoHeaderViewHolder extends BaseRecyclerAdapter.BaseViewHolder<GdoItem> {

    public final GdoImageView image;
    /**
     * Shared across all header holders; filled only by the first constructor run.
     */
    private static Integer imageWidth;
    private static Integer imageHeight;
    private Activity mActivity;
    private XTImageUrls image_url;

    public GdoHeaderViewHolder(View itemView, Activity activity) {
        super(itemView);
        mActivity = activity;

        image = itemView.findViewById(R.id.gdo_item_header);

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
        // The cast throws ClassCastException if the holder was built with an activity other than
        // GdoActivity. Nothing is loaded when the campaign has no image_url, so the view keeps its
        // previous image.
        if (((GdoActivity) mActivity).getGdoCampaign().image_url != null) {
            Client.getInstance().getPicasso().load(item.image_url.getImageUrl(XTImageUrls.Size.MEDIUM)).into(image);
        }
    }

    /**
     * Loads the given image at MEDIUM size right away, with no check against the campaign.
     */
    public void setXTImage(XTImageUrls image) {
        Client.getInstance().getPicasso().load(image.getImageUrl(XTImageUrls.Size.MEDIUM)).into(this.image);
    }

}
