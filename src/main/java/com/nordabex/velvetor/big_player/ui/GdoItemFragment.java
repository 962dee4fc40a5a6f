/*
 * Shows the detail of one campaign item: image, title, description, price or discount, and an
 * action button. onCreate shows the host's loading overlay and sets up a fragment-scoped
 * GdoItemViewModel from the item and campaign ids. It then observes the item. A null item swaps
 * the overlay for a refresh prompt, and a real item is bound to the views. Every path through
 * bindImage ends by hiding the overlay. Tapping the image opens GdoImageDetailGallery, and the
 * button hands the item's action URL to the dynamic link handler.
 */
package com.nordabex.velvetor.big_player.ui;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.squareup.picasso.Callback;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoCompatButton;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoImageView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoPriceTextView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoTextView;
import com.nordabex.velvetor.dynamic_link.XTDynamicLinkHandler;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.viewmodel.GdoItemViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.GdoLoadingDialog;

import java.util.ArrayList;

public class GdoItemFragment extends GdoFragment {

    private GdoCompatButton button;
    private GdoImageView image;
    private GdoTextView title;
    private GdoPriceTextView priceOrDiscount;
    private GdoTextView description;
    private TextView fullPrice;

    private GdoItemViewModel gdoItemViewModel;

    /**
     * Argument key for the item id; IDENTIFIER_KEY below holds the campaign id, even though
     * newInstance takes the campaign id first.
     */
    private static final String ITEM_ID_KEY = "__id_key";
    private static final String IDENTIFIER_KEY = "__identifier_key";

    /**
     * The ids are stored as arguments, so each instance keeps its own values across recreation.
     */
    public static GdoItemFragment newInstance(long idCampaign, long itemID) {
        GdoItemFragment instance = new GdoItemFragment();

        Bundle args = new Bundle();
        args.putLong(ITEM_ID_KEY, itemID);
        args.putLong(IDENTIFIER_KEY, idCampaign);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the overlay as soon as the fragment exists; the instanceof check also covers a
        // null or different host, in which case no overlay is shown.
        if (getActivity() instanceof GdoActivity) {
            ((GdoActivity)getActivity()).enableLoading();
        }

        // Scoped to this fragment, so the view model outlives configuration changes, and init is
        // called again with the same arguments on each create.
        gdoItemViewModel = ViewModelProviders.of(this).get(GdoItemViewModel.class);
        // The item id is passed first and the campaign id second, the reverse of the newInstance
        // parameter order.
        gdoItemViewModel.init(getArguments().getLong(ITEM_ID_KEY), getArguments().getLong(IDENTIFIER_KEY));

        // Observed with the fragment as owner; LiveData delivers only once the fragment is
        // started, which is after onViewCreated has filled the view fields used by bindItem and
        // bindImage.
        gdoItemViewModel.getItem().observe(this, new Observer<GdoItem>() {
            @Override
            public void onChanged(GdoItem gdoItem) {
                if (gdoItem == null) { // if no item, enable loading refresh
                    if (getActivity() instanceof GdoActivity) {
                        ((GdoActivity) getActivity()).enableLoadingRefresh(new GdoLoadingDialog.RequestRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // The refresh prompt can outlive this callback, so it checks the
                                // view model before asking it to reload.
                                if (gdoItemViewModel == null) return;
                                gdoItemViewModel.refresh();
                            }
                        });
                    }
                } else { // if ok, populate the view
                    // bindItem runs before bindImage because the image success path calls
                    // setTitleMaxLines, which measures the price texts that bindItem sets.
                    bindItem(gdoItem);
                    bindImage(gdoItem.image_url);
                }
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.gdo_item_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.image = view.findViewById(R.id.GDO_image);
        this.title = view.findViewById(R.id.GDO_title);
        this.priceOrDiscount = view.findViewById(R.id.GDO_price_discount);
        this.description = view.findViewById(R.id.GDO_description);
        this.fullPrice = view.findViewById(R.id.GDO_full_price);
        this.button = view.findViewById(R.id.GDO_item_send);
    }

    /**
     * Each branch hides the loading overlay exactly once: no URL, a successful load, or a failed
     * load, whether the placeholder then loads or fails, or there is no placeholder.
     */
    private void bindImage(final XTImageUrls imageUrl) {
        if (imageUrl != null) { // Fill image
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery takes a list, so the single image is wrapped in one, using the
                    // DEFAULT size while the inline view uses MEDIUM.
                    ArrayList<String> images = new ArrayList<>(); // Populate array list. Necessary for the gallery
                    images.add(imageUrl.getImageUrl(XTImageUrls.Size.DEFAULT));

                    GdoImageDetailGallery galeryFragment = GdoImageDetailGallery.newInstance(images, getActivity());
                    // Shown through the child fragment manager, so the gallery belongs to this
                    // fragment rather than to the activity.
                    galeryFragment.show(getChildFragmentManager(), "ImageDetailGallery");
                }
            });
            Client.getInstance().getGdoImage(imageUrl.getImageUrl(XTImageUrls.Size.MEDIUM), image,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            disableLoading();

                            // Titles are capped only on screens wider than 600 pixels, for example
                            // a 1080-pixel-wide display; a detached fragment has no context and
                            // skips this.
                            if (getContext() != null
                                    && getContext().getResources().getDisplayMetrics().widthPixels > 600) {
                                setTitleMaxLines();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // On failure the view tries its own placeholder through Picasso, and
                            // either outcome of that second load ends the loading state.
                            if (image.getPlaceholder() != null) {
                                Client.getInstance().getPicasso()
                                        .load(image.getPlaceholder())
                                        .into(image, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                disableLoading();
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                disableLoading();
                                            }
                                        });
                            } else {
                                disableLoading();
                            }
                        }
                    });
        } else {
            disableLoading();
        }
    }

    private void disableLoading() {
        if (getActivity() instanceof GdoActivity) {
            ((GdoActivity)getActivity()).disableLoading();
        }
    }

    private void bindItem(final GdoItem item) {
        // Without an action URL the button gets no click listener.
        if (item.action_url != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XTDynamicLinkHandler.getInstance().handlerDynamicLinkFromLocale(null, Uri.parse(item.action_url), null);
                }
            });
        }

        if (item.name != null) {
            title.setText(item.name);
        }
        if (item.description != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(item.description);
        }

        // A discount wins over a price: discount 20 shows "20%" and hides the full price even if
        // price and currency are set.
        if (item.discount != null) {
            priceOrDiscount.setVisibility(View.VISIBLE);
            fullPrice.setVisibility(View.GONE);
            String discount = item.discount + "%";
            priceOrDiscount.setText(discount);
        } else if (item.price != null && item.currency != null) {
            priceOrDiscount.setVisibility(View.VISIBLE);
            fullPrice.setVisibility(View.GONE);
            priceOrDiscount.setText(
                    FormatUtils
                            .getInstance()
                            .currencyFormatAlwaysTwoDecimal(item.price, item.currency));
            if (item.full_price != null) {
                fullPrice.setVisibility(View.VISIBLE);
                fullPrice.setText(
                        FormatUtils
                                .getInstance()
                                .currencyFormatAlwaysTwoDecimal(item.full_price, item.currency));
                // OR-ing the flag adds the strike-through and keeps any paint flags already set.
                fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /*
    * To avoid title wrap under the image, we limit the number of lines that the title can expand
    * */
    private void setTitleMaxLines() {
        // Worked example: width 600, price text size 40 with bottom margin 10, full price size 30,
        // title margin 10, so 90 is subtracted; 510 divided by a title size of 48 gives 10 lines.
        int width = image.getWidth(); // Space available for the title and the price elements
        int subtractAvailableWidth = 0; // The space taken by the price elements
        // Only price rows that actually show text take away space; the float text sizes are
        // truncated to int by the compound assignment.
        if (!priceOrDiscount.getText().toString().isEmpty()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) priceOrDiscount.getLayoutParams();
            subtractAvailableWidth += priceOrDiscount.getTextSize() + params.bottomMargin;
        }
        if (!fullPrice.getText().toString().isEmpty()) {
            subtractAvailableWidth += fullPrice.getTextSize();
        }
        if (subtractAvailableWidth > 0) { // if price elements are shown, also subtract the title margin
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)title.getLayoutParams();
            subtractAvailableWidth += params.bottomMargin;
        }

        int availableWidth = width - subtractAvailableWidth;
        // Integer division floors, so a partial line is dropped; with 510 and 48 the result is 10,
        // not 10.6.
        int maxLines = availableWidth / (int) title.getTextSize();
        title.setMaxLines(maxLines);
    }
}
