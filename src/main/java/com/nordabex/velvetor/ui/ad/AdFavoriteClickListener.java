/*
 * Adds or removes an ad as a favorite when a heart on an ad card is tapped. The card supplies the
 * ad and up to two heart image views through the setters, and onClick sends an add or remove
 * request to the client. On success the ad's favorite link is updated. The icons are redrawn only
 * if the listener still holds the ad that was clicked, so a card that was given another ad during
 * the request keeps its own icons. On failure a short toast shows the matched error.
 */
package com.nordabex.velvetor.ui.ad;

import android.view.View;
import android.widget.Toast;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.analytics.AnalyticsLogger;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTFavoriteLink;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

/**
 * This class represents the item on click listener from ad card
 */
public class AdFavoriteClickListener implements View.OnClickListener {

    /**
     * setAd replaces this when the card shows another ad. While it is null, clicks do nothing.
     */
    private XTAd mXTAd;

    /**
     * Main heart icon. If it is null, neither icon is redrawn, even when the support icon is set.
     */
    private XTAppCompatImageView mAdFavorite;
    private XTAppCompatImageView mAdSupportFavorite;


    /**
     * Set the associated ad
     * @param ad Associated ad
     */
    public void setAd(XTAd ad) {
        this.mXTAd = ad;
    }

    /**
     * Set the associated image
     * @param image Associated Image view
     */
    public void setImage(XTAppCompatImageView image) {
        this.mAdFavorite = image;
    }

    /**
     * Set the associated support image view
     * @param supportImage Associated support image view
     */
    public void setSupportImage(XTAppCompatImageView supportImage) {
        this.mAdSupportFavorite = supportImage;
    }


    /**
     * Add or delete the ad as favorite according to the value of the favorite element in it.
     * @param view Item view
     */
    @Override
    public void onClick(final View view) {

        if (mXTAd == null)
            return;

        // The ad is captured at click time so the callbacks can check it against mXTAd and always
        // update the ad that was actually clicked.
        final XTAd ad = mXTAd;

        if (mXTAd.isMyFavorite()) {

            // Removal is keyed by the favorite link's own id, not by the ad id.
            Client.getInstance().removeFavoriteAd(mXTAd.favorite.getId(), new NetworkCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    if (mXTAd == ad && mAdFavorite != null) {
                        mAdFavorite.setCustomImage(R.drawable.ic_favorite);
                        if (mAdSupportFavorite != null) {
                            mAdSupportFavorite.setCustomImage(R.drawable.ic_favorite);
                        }
                    }

                    // The link is cleared on the clicked ad even if the card now shows another
                    // one, so that ad's next tap takes the add branch.
                    ad.favorite = null;

                }

                @Override
                public void onFailure(NetworkError networkError) {

                    Toast.makeText(view.getContext(), Client.matchError(view.getContext(), networkError), Toast.LENGTH_SHORT).show();

                }

            });

        } else {

            Client.getInstance().addFavoriteAd(mXTAd.getId(), new NetworkCallback<XTFavoriteLink>() {
                @Override
                public void onSuccess(XTFavoriteLink xtFavoriteLink) {

                    // Only successful additions are logged to analytics; removals are not.
                    AnalyticsLogger.INSTANCE.logEvent(true,true,"xt_add_favorite", ad);

                    if (mXTAd == ad && mAdFavorite != null) {

                        mAdFavorite.setCustomImage(R.drawable.ic_favorite_highligthed);

                        if (mAdSupportFavorite != null) {
                            mAdSupportFavorite.setCustomImage(R.drawable.ic_favorite_highligthed);
                        }

                    }
                    // Keeping the returned link gives a later removal the link id it sends to the
                    // client.
                    ad.favorite = xtFavoriteLink;
                }

                @Override
                public void onFailure(NetworkError networkError) {
                    Toast.makeText(view.getContext(), Client.matchError(view.getContext(), networkError), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }


}
