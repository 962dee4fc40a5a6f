/*
 * Binds one promotion to a card. setData starts loading the thumbnail of the promotion's full
 * image, sets the title and resizes the card to the screen width less a fixed margin.
 */
package com.nordabex.velvetor.ui.view;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.elyeproj.loaderviewlibrary.LoaderImageView;
import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.Promotion;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class PromotionItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<Promotion> {

    private final LoaderImageView image;
    private final LoaderTextView title;
    private final LinearLayoutCompat container;

    public PromotionItemViewHolder(View itemView) {
        super(itemView);
        image = (LoaderImageView) itemView.findViewById(R.id.promotion_image);
        title = (LoaderTextView) itemView.findViewById(R.id.promotion_title);
        container = (LinearLayoutCompat) itemView.findViewById(R.id.promotion_container);

    }

    @Override
    public void reset() {
        image.resetLoader();
        title.resetLoader();
    }

    @Override
    public void setData(Promotion item) {
        Client.getInstance().getImage(
                item.fullImage.getImageUrl(XTImageUrls.Size.THUMB),
                image,
                2);

        title.setText(item.title);

        DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();

        // Width is the screen width minus 180 raw pixels, not dp, so on a 1080-pixel-wide screen
        // the card is 900 pixels wide; height fills the parent.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                displayMetrics.widthPixels - 180,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The params are rebuilt on every bind, so a recycled card always gets the width for the
        // current screen metrics.
        container.setLayoutParams(params);
    }
}
