/*
 * Serves a paged list of ads to a RecyclerView through an AsyncPagedListDiffer supplied by the
 * caller. Lists given to addItems go to the differ, which computes changes and reports them
 * through the caller's update callback; the count and items are read back from the differ. Every
 * row uses the same layout, and only the row at position 0 shows the header section. Positions not
 * yet loaded come back null and are shown as loader placeholders. Loaded rows fill in the image,
 * title, distance, prices and an open-deals count fetched asynchronously.
 */
package com.nordabex.velvetor.ui.explore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderImageView;
import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

import java.util.List;

public class MostInterestingRecyclerAdapter extends BaseRecyclerAdapter<XTAd> {

    /**
     * Single source of the current list; getItemCount and getItem both read it.
     */
    private final AsyncPagedListDiffer<XTAd> differ;

    /**
     * RecyclerView reuses holders only within a view type, so header visibility set once at
     * creation stays right for the holder's life.
     */
    private final int VIEWTYPE_HEADER = 0;
    private final int VIEWTYPE_ITEM = 1;

    public MostInterestingRecyclerAdapter(AsyncPagedListDiffer<XTAd> asyncDiffer) {
        differ = asyncDiffer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.showcase_recycler_item, parent, false);

        View itemHeaderView = v.findViewById(R.id.showcase_item_header);
        if (viewType == VIEWTYPE_HEADER) {
            itemHeaderView.setVisibility(View.VISIBLE);
        } else {
            itemHeaderView.setVisibility(View.GONE);
        }

        return new MostInterestingItemViewHolder(parent.getContext(), v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MostInterestingItemViewHolder) {
            MostInterestingItemViewHolder viewHolder = (MostInterestingItemViewHolder) holder;
            // With placeholders enabled, the differ returns null for an unloaded position; reading
            // that position also prompts the paged list to load around it.
            XTAd detailedAd = getItem(position);
            if (detailedAd == null) {
                viewHolder.reset();
                return;
            } else {
                viewHolder.setData(detailedAd);
            }
        }

        // Click wiring runs for placeholder rows too. The cast requires every holder created here
        // to extend BaseViewHolder.
        setClickFromViewHolder((BaseViewHolder) holder);
    }

    @Override
    public void addItems(List<XTAd> moreItems) {
        // Requires a PagedList; any other List fails the cast with a ClassCastException.
        differ.submitList((PagedList<XTAd>) moreItems);
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {
    }

    @Override
    public int getItemCount() {
        return differ.getItemCount();
    }

    @Override
    public XTAd getItem(int position) {
        return differ.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row gets the header; for example, in a five-ad list position 0 is the
        // header row and positions 1 to 4 are plain rows.
        if (position == 0) {
            return VIEWTYPE_HEADER;
        } else {
            return VIEWTYPE_ITEM;
        }
    }

    private static class MostInterestingItemViewHolder extends BaseViewHolder<XTAd> {
        private final Context mContext;
        private final LoaderTextView
                price,
                distance,
                name,
                fullPriceOrDiscount,
                deals;
        private final LoaderImageView image;
        /**
         * The ad this holder shows right now, compared by reference when an async result arrives;
         * reset sets it to null so late results for a recycled row are dropped.
         */
        private XTAd boundAd;

        MostInterestingItemViewHolder(Context context, View itemView) {
            super(itemView);

            mContext = context;

            image = itemView.findViewById(R.id.showcase_item_image);
            name = itemView.findViewById(R.id.showcase_item_name);
            distance = itemView.findViewById(R.id.showcase_item_distance);
            price = itemView.findViewById(R.id.showcase_item_price);
            fullPriceOrDiscount = itemView.findViewById(R.id.showcase_item_full_price);
            deals = itemView.findViewById(R.id.showcase_item_opendeals);
        }


        @SuppressLint("SetTextI18n")
        @Override
        public void setData(XTAd ad) {
            final FormatUtils fUtils = FormatUtils.getInstance();
            final Resources res = itemView.getResources();
            boundAd = ad;

            Client.getInstance().getImage(
                    ad.imageUrls.getImageUrl(XTImageUrls.Size.MEDIUM),
                    image,
                    ad.type == AdType.PRODUCT ? 0 : 1);

            name.setText(ad.title);

            String distanceFormat = fUtils.distanceFormat(itemView.getContext(), ad.latitude, ad.longitude);
            // With no formatted distance, the view is cleared.
            if (distanceFormat != null) {
                distance.setText(distanceFormat);
            } else {
                distance.setText("");
            }

            // Shows the price after the discount percentage is applied, formatted for the locale
            // from that number.
            price.setText(ad.getLocalizedPriceFromInputPrice(ad.getPriceWithDiscountPercentage().doubleValue()));

            // Discount 0 shows the struck-through text and makes the view visible. Discount 1 shows
            // the plain text. Any other value hides the view.
            switch (ad.getDiscount()) {
                case 0: {
                    // Show the full price struck through
                    String discountWithPercentage = ad.getDiscountText();
                    SpannableString spanString = new SpannableString(discountWithPercentage);
                    // The strike covers the whole text, from index 0 to its length.
                    spanString.setSpan(new StrikethroughSpan(), 0, discountWithPercentage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fullPriceOrDiscount.setText(spanString);
                    fullPriceOrDiscount.setVisibility(View.VISIBLE);
                    break;
                }
                case 1: {
                    String discountWithPercentage = ad.getDiscountText();
                    fullPriceOrDiscount.setText(discountWithPercentage);
                    fullPriceOrDiscount.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                    fullPriceOrDiscount.setVisibility(View.GONE);
                    break;
            }

            // The count is requested on every bind. The result is written into this holder's view
            // only if the holder still shows the same ad. A failure leaves the
            // text unchanged.
            Client.getInstance().getOpenDealsCountBySellerId(ad.getId(), new NetworkCallback<Long>() {
                @Override
                public void onSuccess(Long result) {
                    if (boundAd == ad) {
                        deals.setText(String.valueOf(result));
                    }
                }

                @Override
                public void onFailure(NetworkError err) {

                }
            });
        }

        /**
         * Clears the bound ad first so a pending open-deals result isn't written, then returns
         * every view to its loading placeholder.
         */
        @Override
        public void reset() {
            boundAd = null;
            image.resetLoader();
            name.resetLoader();
            distance.resetLoader();
            price.resetLoader();
            fullPriceOrDiscount.resetLoader();
            deals.resetLoader();
        }
    }
}
