/*
 * Row holder for a followed ad, showing a thumbnail, title, distance and a favourite heart. Each
 * holder creates one AdFavoriteClickListener, gives it the heart icon view and attaches it to the
 * favourite container. setData points that listener at the ad being bound, so a tap after
 * recycling acts on the current ad. The heart is drawn filled or as an outline according to
 * isMyFavorite.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderImageView;
import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.ad.AdFavoriteClickListener;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

public class AdFollowingItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAd> {
    private final LoaderTextView distance;
    private final LoaderTextView title;
    private final LoaderImageView image;
    private final AdFavoriteClickListener adFavoriteClickListener;
    private final XTAppCompatImageView favorite;

    public AdFollowingItemViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.XTAd_following_image);
        favorite = itemView.findViewById(R.id.XTAd_following_favorite);
        title = itemView.findViewById(R.id.XTAd_following_title);
        distance = itemView.findViewById(R.id.XTAd_following_distance);
        adFavoriteClickListener = new AdFavoriteClickListener();
        adFavoriteClickListener.setImage(favorite);
        itemView.findViewById(R.id.XTAd_following_favorite_container).setOnClickListener(adFavoriteClickListener);
    }

    @Override
    public void setData(XTAd item) {
        // Must come on every bind, because the listener is shared across the ads this holder shows
        // over time.
        adFavoriteClickListener.setAd(item);
        favorite.setCustomImage(item.isMyFavorite() ? R.drawable.ic_favorite_black_24dp :R.drawable.ic_favorite_border_black_24dp);
        FormatUtils format = FormatUtils.getInstance();
        Client c = Client.getInstance();
        // Passes 0 for PRODUCT ads and 1 for every other type.
        c.getImage(item.imageUrls.getImageUrl(XTImageUrls.Size.THUMB), this.image, item.type == AdType.PRODUCT ? 0 : 1);
        title.setText(item.title);
        // Latitude and longitude are unboxed here, so a null coordinate throws
        // NullPointerException.
        distance.setText(format.distanceFormat(itemView.getContext(), item.latitude.doubleValue(), item.longitude.doubleValue()));

    }

    @Override
    public void reset() {
        image.resetLoader();
        title.resetLoader();
        distance.resetLoader();
    }
}
