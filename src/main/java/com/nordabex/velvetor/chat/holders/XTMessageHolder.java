/*
 * Supplies the chat list's view holders for text, image, location and quoted-ad messages, each
 * binding an XTChatMessage onto a layout the library inflates. A Builder collects layout resource
 * ids, and build() registers each holder class with the library. Text and image layouts replace
 * the built-in configs, while location and quoted-ad layouts are registered as custom content
 * types keyed by two type bytes and one shared checker. Every holder first lets the library bind,
 * then rewrites the time label, and the outgoing holders also tint delivery markers. Location
 * holders render an off-screen lite map into a bitmap, and quoted-ad holders fill an ad card that
 * opens the ad detail screen on tap.
 */
package com.nordabex.velvetor.chat.holders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.stfalcon.chatkit.utils.RoundedImageView;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.model.XTAdForChat;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

/**
 * Extends the library's holder registry so the Builder can add custom content types next to the
 * built-in text and image configs.
 */
public class XTMessageHolder extends MessageHolders {


    /**
     * Type bytes under which build() registers the location and quoted-ad holder pairs; the
     * library hands the byte to the checker when asking whether a message has that content.
     */
    static final byte CONTENT_TYPE_LOCATION = 1;
    static final byte CONTENT_TYPE_QUOTED_AD = 2;


    /**
     * Private, so instances only come from Builder.build(), which wires every config before
     * returning.
     */
    private XTMessageHolder(){}

    /**
     * Delegates unchanged to the library's binding; the per-type logic lives in each holder's
     * onBind.
     */
    @Override
    protected void bind(ViewHolder holder, Object item, boolean isSelected, ImageLoader imageLoader, View.OnClickListener onMessageClickListener, View.OnLongClickListener onMessageLongClickListener, DateFormatter.Formatter dateHeadersFormatter, SparseArray<MessagesListAdapter.OnMessageViewClickListener> clickListenersArray) {
        super.bind(holder, item, isSelected, imageLoader, onMessageClickListener, onMessageLongClickListener, dateHeadersFormatter, clickListenersArray);
    }

    /**
     * Outgoing plain-text holder that adds delivery markers and a failure alert on top of the
     * library's text bubble.
     */
    private static class OutgoingTextMessageViewHolderCustom extends MessageHolders.OutcomingTextMessageViewHolder<XTChatMessage>{

        /**
         * Looked up once in the constructor; any of the three may be null if the layout lacks its
         * id, which turns off marker handling in onBind.
         */
        private XTAppCompatImageView receivedMarker;
        private XTAppCompatImageView sentMarker;
        private XTAppCompatImageView alert;

        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            // Runs first so the library sets the text and time; the next two lines then overwrite
            // the time's colour and text, which would be lost if they ran before this call.
            super.onBind(aXTChatMessage);

            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));

            // All three marker views must exist; a layout missing any of them leaves markers
            // untouched.
            if (receivedMarker != null && sentMarker != null && alert != null){

                // Each flag maps to VISIBLE or GONE, so a hidden marker takes no space in the
                // bubble row.
                alert.setVisibility(aXTChatMessage.getAlert() ? View.VISIBLE : View.GONE);
                sentMarker.setVisibility(aXTChatMessage.getSendMarker() ? View.VISIBLE : View.GONE);
                receivedMarker.setVisibility(aXTChatMessage.getReceivedMarker() ? View.VISIBLE : View.GONE);
                // The displayed flag only changes tint: both markers use the displayed colour when
                // it is set and dark gray otherwise, so a recycled holder never keeps the previous
                // message's colour.
                if (aXTChatMessage.getDisplayedMarker()){
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                }else {
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                }

            }
        }

        /**
         * Finds the marker views once per holder; onBind reuses them on every recycled binding.
         */
        public OutgoingTextMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);
            this.receivedMarker = (XTAppCompatImageView) itemView.findViewById(R.id.received_marker);
            this.sentMarker = (XTAppCompatImageView) itemView.findViewById(R.id.sent_marker);
            this.alert = (XTAppCompatImageView) itemView.findViewById(R.id.failed_alert);
        }
    }

    /**
     * Outgoing quoted-ad holder: reuses the library's image bubble, then fills an ad card with
     * title, price, optional discount line and thumbnail.
     */
    private static class OutgoingQuotedAdMessageViewHolderCustom extends MessageHolders.OutcomingImageMessageViewHolder<XTChatMessage>{

        private XTAppCompatImageView receivedMarker;
        private XTAppCompatImageView sentMarker;
        private XTAppCompatImageView alert;
        private AppCompatImageView imageView;
        private CardView cardView;
        private AppCompatTextView title;
        private AppCompatTextView price;
        private AppCompatTextView full_price;

        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            super.onBind(aXTChatMessage);


            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));

            // The ad card is filled only inside this check, so a layout missing a marker view also
            // leaves the card unfilled.
            if (receivedMarker != null && sentMarker != null && alert != null){

                alert.setVisibility(aXTChatMessage.getAlert() ? View.VISIBLE : View.GONE);
                receivedMarker.setVisibility(aXTChatMessage.getReceivedMarker() ? View.VISIBLE : View.GONE);
                if (aXTChatMessage.getDisplayedMarker()){
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                }else {
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                }


                // Precondition: messages routed to this holder carry an ad, because getAd() is
                // dereferenced directly.
                final XTAdForChat ad = aXTChatMessage.getAd();
                title.setText(ad.getTitle());
                price.setText(ad.getPrice());
                // The discount code picks the full-price line: -1 hides it, 0 shows the discount
                // text struck through, 1 shows it plain; any other value leaves the line as the
                // previous binding left it.
                switch (ad.getDiscount()) {
                    case -1:
                        full_price.setVisibility(View.GONE);
                        break;
                    case 0:
                        String originalPrice = ad.getDiscountText();
                        SpannableString spannableString = new SpannableString(originalPrice);
                        // The span covers the whole string, so a 6-character price is struck from
                        // index 0 to 6; the exclusive flags keep it from growing over text
                        // inserted at either edge.
                        spannableString.setSpan(new StrikethroughSpan(), 0, originalPrice.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        full_price.setText(spannableString);
                        full_price.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        full_price.setText(ad.getDiscountText());
                        full_price.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // With no image URL no load starts, so a recycled view keeps whatever thumbnail it
                // showed before.
                if (ad.getImageUrl() != null) {
                    String imageURL = ad.getImageUrl();
                    // Swaps the ad's URL for its thumbnail-size variant before loading it into the
                    // card image.
                    imageURL = ChatImageURLsHandler.getInstance().getOtherImageURL(imageURL, ChatImageURLsHandler.Size.THUMB);

                    Client.getInstance().getImage(imageURL, imageView, 2);
                }

                // Set on the whole row, so a tap anywhere in the bubble opens the ad; the listener
                // captures this binding's ad, and the next bind replaces it.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)Client.getInstance().getLastActivityDisplayed()).pushFragment(AdDetailFragment.newInstance(ad.getId()));
                        ((MainActivity)Client.getInstance().getLastActivityDisplayed()).toolbarHandler.setPrivateChatPartVisible(false);
                        // The last displayed activity is cast to MainActivity on each use; after
                        // the detail fragment is pushed and the toolbar's chat part hidden, the
                        // chat loader is hidden if it is still showing.
                        View loader = ((MainActivity)Client.getInstance().getLastActivityDisplayed()).findViewById(R.id.private_chat_loader);
                        if (loader != null && loader.getVisibility() == View.VISIBLE){
                            loader.setVisibility(View.GONE);

                        }
                    }
                });


            }
        }

        /**
         * Looks up the card views and marker views once; onBind writes into them on every binding.
         */
        public OutgoingQuotedAdMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);
            imageView = (AppCompatImageView) itemView.findViewById(R.id.quoted_ad_image);
            cardView = (CardView) itemView.findViewById(R.id.quoted_ad_cardview);
            title = (AppCompatTextView) itemView.findViewById(R.id.quoted_ad_title);
            price = (AppCompatTextView) itemView.findViewById(R.id.quoted_ad_price);
            full_price = (AppCompatTextView) itemView.findViewById(R.id.quoted_ad_full_price);
            this.receivedMarker = (XTAppCompatImageView) itemView.findViewById(R.id.received_marker);
            this.sentMarker = (XTAppCompatImageView) itemView.findViewById(R.id.sent_marker);
            this.alert = (XTAppCompatImageView) itemView.findViewById(R.id.failed_alert);

        }
    }

    /**
     * Outgoing location holder: draws a static map with a marker at the message's position into
     * the bubble image and opens a geo intent on tap.
     */
    private static class OutgoingLocationMessageViewHolderCustom extends MessageHolders.OutcomingImageMessageViewHolder<XTChatMessage> {

        private XTAppCompatImageView receivedMarker;
        private XTAppCompatImageView sentMarker;
        private XTAppCompatImageView alert;
        private RoundedImageView imageView;
        private CardView cardView;
        /**
         * The off-screen map created most recently; the load callback compares against it to drop
         * snapshots from earlier bindings.
         */
        private MapView mMapView;
        /**
         * Message the current snapshot was built for, compared by reference so rebinding the same
         * object skips rebuilding.
         */
        private XTChatMessage mBoundMessage;

        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            super.onBind(aXTChatMessage);


            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));

            if (receivedMarker != null && sentMarker != null && alert != null){

                alert.setVisibility(aXTChatMessage.getAlert() ? View.VISIBLE : View.GONE);
                receivedMarker.setVisibility(aXTChatMessage.getReceivedMarker() ? View.VISIBLE : View.GONE);
                if (aXTChatMessage.getDisplayedMarker()){
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                }else {
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                }

                final XTChatMessage message = aXTChatMessage;
                // the map snapshot is only built once per bound message
                if (mMapView != null && mBoundMessage == message) {
                    // Returning here keeps the earlier snapshot and click listener, which already
                    // belong to this message; the marker state above has still been refreshed.
                    return;
                }
                // Recorded before the async work so a rebind with the same message during loading
                // also returns early.
                mBoundMessage = message;

                // The message's location must be non-null for this content type, since it is read
                // directly.
                final LatLng latLng = new LatLng(aXTChatMessage.getLocation().getLatitude(),aXTChatMessage.getLocation().getLongitude());

                // Lite mode renders the map as a static image; compass and toolbar are off so they
                // stay out of the snapshot, and the camera is centred on the position.
                GoogleMapOptions options = new GoogleMapOptions()
                        .compassEnabled(false)
                        .mapToolbarEnabled(false)
                        .camera(CameraPosition.fromLatLngZoom(latLng, 18))
                        .liteMode(true);

                // A new MapView per binding, never added to the view hierarchy; it exists only to
                // be drawn into a bitmap.
                final MapView mapView = mMapView = new MapView(itemView.getContext(), options);
                // The Maps API expects its lifecycle calls to be forwarded, so onCreate runs
                // before getMapAsync.
                mapView.onCreate(null);

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.addMarker(new MarkerOptions().position(latLng));
                        // Both sides take the card's height, giving a square render; because the
                        // map is detached it gets no size unless it is measured and laid out by
                        // hand with EXACTLY specs.
                        final int width = cardView.getHeight();
                        final int height = cardView.getHeight();
                        mapView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                        mapView.layout(0, 0, width, height);
                        // Capture waits for onMapLoaded, which fires once rendering has finished,
                        // rather than onMapReady, which only means the map object can be used.
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                // Measure and layout are repeated so the drawing cache matches the
                                // width and height fixed above.
                                mapView.setDrawingCacheEnabled(true);
                                mapView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                                mapView.layout(0, 0, width, height);
                                mapView.buildDrawingCache(true);
                                // createBitmap copies the cache, so the image survives turning the
                                // cache off on the next line.
                                Bitmap b = Bitmap.createBitmap(mapView.getDrawingCache());
                                mapView.setDrawingCacheEnabled(false);

                                // If the holder was rebound meanwhile, mMapView points at a newer
                                // map and this stale snapshot is dropped.
                                if (mMapView == mapView) {
                                    imageView.setImageBitmap(b);
                                }

                            }
                        });
                    }
                });

                // Captures this binding's message so a tap opens the position that was rendered.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a geo URI from the raw coordinates, e.g. latitude 48.85 and
                        // longitude 2.35 give geo:48.85,2.35.
                        Uri mapUri = Uri.parse("geo:" + message.getLocation().getLatitude() + "," + message.getLocation().getLongitude());
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                        // setPackage limits resolution of the intent to the package named here.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // Started from the last displayed activity rather than from the holder's
                        // own context.
                        Client.getInstance().getLastActivityDisplayed().startActivity(mapIntent);


                    }
                });


            }
        }

        /**
         * Finds the map image, its card and the marker views once; mMapView stays null until the
         * first bind.
         */
        public OutgoingLocationMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);

            this.imageView = (RoundedImageView) itemView.findViewById(R.id.location);
            this.cardView = (CardView) itemView.findViewById(R.id.location_cardview);
            this.receivedMarker = (XTAppCompatImageView) itemView.findViewById(R.id.received_marker);
            this.sentMarker = (XTAppCompatImageView) itemView.findViewById(R.id.sent_marker);
            this.alert = (XTAppCompatImageView) itemView.findViewById(R.id.failed_alert);
        }


    }

    /**
     * Outgoing image holder: the library's image bubble plus delivery markers and a progress bar
     * shown as the image load begins.
     */
    private static class OutgoingImageMessageViewHolderCustom extends MessageHolders.OutcomingImageMessageViewHolder<XTChatMessage>{

        private XTAppCompatImageView receivedMarker;
        private XTAppCompatImageView sentMarker;
        private XTAppCompatImageView alert;

        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            super.onBind(aXTChatMessage);


            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));

            // Same marker rules as the text holder, except the sent marker's visibility is not
            // changed here, only its tint.
            if (receivedMarker != null && sentMarker != null && alert != null){

                alert.setVisibility(aXTChatMessage.getAlert() ? View.VISIBLE : View.GONE);
                receivedMarker.setVisibility(aXTChatMessage.getReceivedMarker() ? View.VISIBLE : View.GONE);
                if (aXTChatMessage.getDisplayedMarker()){
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.velvetorChatDisplayed));
                }else {
                    sentMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                    receivedMarker.setColorFilter(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
                }
            }
        }

        @Override
        protected Object getPayloadForImageLoader(XTChatMessage message) {
            // The library asks for this payload when it starts loading the image, so the progress
            // bar is made visible at that moment; the library's default payload is then returned
            // unchanged.
            ProgressBar progressBar = itemView.findViewById(R.id.progress_bar_chat_image);
            progressBar.setVisibility(View.VISIBLE);
            return super.getPayloadForImageLoader(message);
        }

        public OutgoingImageMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);
            this.receivedMarker = (XTAppCompatImageView) itemView.findViewById(R.id.received_marker);
            this.sentMarker = (XTAppCompatImageView) itemView.findViewById(R.id.sent_marker);
            this.alert = (XTAppCompatImageView) itemView.findViewById(R.id.failed_alert);
        }

    }

    /**
     * Incoming text holder: only recolours and reformats the time label after the library binds.
     */
    private static class IncomingTextMessageViewHolderCustom extends MessageHolders.IncomingTextMessageViewHolder<XTChatMessage> {
        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            super.onBind(aXTChatMessage);

            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));

        }

        public IncomingTextMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    /**
     * Incoming quoted-ad holder: the same card filling and tap handling as the outgoing one, but
     * with no marker check, so the card is filled on every bind.
     */
    private static class IncomingQuotedAdMessageViewHolderCustom extends MessageHolders.IncomingImageMessageViewHolder<XTChatMessage> {

        private AppCompatImageView imageView;
        private CardView cardView;
        private AppCompatTextView title;
        private AppCompatTextView price;
        private AppCompatTextView full_price;

        public IncomingQuotedAdMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);
            imageView = (AppCompatImageView) itemView.findViewById(R.id.quoted_ad_image);
            cardView = (CardView) itemView.findViewById(R.id.quoted_ad_cardview);
            title = (AppCompatTextView) itemView.findViewById(R.id.quoted_ad_title);
            price = (AppCompatTextView) itemView.findViewById(R.id.quoted_ad_price);
            full_price = (AppCompatTextView) itemView.findViewById(R.id.quoted_ad_full_price);
        }


        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            super.onBind(aXTChatMessage);

            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));

            // Messages routed here must carry an ad, since getAd() is dereferenced directly.
            final XTAdForChat ad = aXTChatMessage.getAd();
            title.setText(ad.getTitle());
            price.setText(ad.getPrice());
            // Same discount codes as the outgoing holder: -1 hides the line, 0 strikes the text
            // through, 1 shows it plain, anything else leaves the line unchanged.
            switch (ad.getDiscount()) {
                case -1:
                    full_price.setVisibility(View.GONE);
                    break;
                case 0:
                    String originalPrice = ad.getDiscountText();
                    SpannableString spannableString = new SpannableString(originalPrice);
                    spannableString.setSpan(new StrikethroughSpan(), 0, originalPrice.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    full_price.setText(spannableString);
                    full_price.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    full_price.setText(ad.getDiscountText());
                    full_price.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // A missing URL starts no load, leaving whatever image the recycled view last held.
            if (ad.getImageUrl() != null) {
                String imageURL = ad.getImageUrl();
                imageURL = ChatImageURLsHandler.getInstance().getOtherImageURL(imageURL, ChatImageURLsHandler.Size.THUMB);

                Client.getInstance().getImage(imageURL, imageView, 2);
            }


            // The row listener captures this binding's ad; rebinding replaces it, so a recycled
            // row opens the right ad.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)Client.getInstance().getLastActivityDisplayed()).pushFragment(AdDetailFragment.newInstance(ad.getId()));
                    ((MainActivity)Client.getInstance().getLastActivityDisplayed()).toolbarHandler.setPrivateChatPartVisible(false);
                    // The loader is hidden if showing, and the line after hides it again by a
                    // fresh lookup.
                    View loader = ((MainActivity)Client.getInstance().getLastActivityDisplayed()).findViewById(R.id.private_chat_loader);
                    if (loader != null && loader.getVisibility() == View.VISIBLE){
                        loader.setVisibility(View.GONE);

                    }
                    ((MainActivity)Client.getInstance().getLastActivityDisplayed()).findViewById(R.id.private_chat_loader).setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Incoming location holder: renders the static map like the outgoing one but rebuilds it on
     * every bind, since it keeps no record of the bound message.
     */
    private static class IncomingLocationMessageViewHolderCustom extends MessageHolders.IncomingImageMessageViewHolder<XTChatMessage> {

        private RoundedImageView imageView;
        private CardView cardView;
        private MapView mMapView;

        public IncomingLocationMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);
            imageView = (RoundedImageView) itemView.findViewById(R.id.location);
            cardView = (CardView) itemView.findViewById(R.id.location_cardview);
        }


        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            super.onBind(aXTChatMessage);

            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));


            final XTChatMessage message = aXTChatMessage;
            // The message's location must be non-null here, since it is read directly.
            final LatLng latLng = new LatLng(aXTChatMessage.getLocation().getLatitude(),aXTChatMessage.getLocation().getLongitude());

            GoogleMapOptions options = new GoogleMapOptions()
                    .compassEnabled(false)
                    .mapToolbarEnabled(false)
                    .camera(CameraPosition.fromLatLngZoom(latLng, 18))
                    .liteMode(true);

            // Replacing mMapView on each bind marks any earlier, still-loading map as stale.
            final MapView mapView = mMapView = new MapView(itemView.getContext(), options);
            mapView.onCreate(null);

            // The map loads asynchronously; the snapshot is taken only after both the ready and
            // loaded callbacks run.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.addMarker(new MarkerOptions().position(latLng));
                    // Width and height both come from the card's height, so the detached map is
                    // measured and laid out as a square.
                    final int width = cardView.getHeight();
                    final int height = cardView.getHeight();
                    mapView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                    mapView.layout(0, 0, width, height);
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            mapView.setDrawingCacheEnabled(true);
                            mapView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                            mapView.layout(0, 0, width, height);
                            mapView.buildDrawingCache(true);
                            // Copying the cache keeps the bitmap valid after the cache is
                            // disabled.
                            Bitmap b = Bitmap.createBitmap(mapView.getDrawingCache());
                            mapView.setDrawingCacheEnabled(false);

                            // Drops the snapshot if a later bind has already started a newer map.
                            if (mMapView == mapView) {
                                imageView.setImageBitmap(b);
                            }

                        }
                    });
                }
            });

            // Bound to the message captured for this binding, so each tap opens the position drawn
            // in the image.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Coordinates are concatenated as-is into a geo URI, latitude first and
                    // longitude second.
                    Uri mapUri = Uri.parse("geo:" + message.getLocation().getLatitude() + "," + message.getLocation().getLongitude());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    Client.getInstance().getLastActivityDisplayed().startActivity(mapIntent);


                }
            });



        }
    }


    /**
     * Incoming image holder: recolours the time label and shows the progress bar when the image
     * load starts.
     */
    private static class IncomingImageMessageViewHolderCustom extends MessageHolders.IncomingImageMessageViewHolder<XTChatMessage> {
        @Override
        public void onBind(XTChatMessage aXTChatMessage) {
            super.onBind(aXTChatMessage);
            time.setTextColor(itemView.getContext().getResources().getColor(R.color.VelvetorGrayDark));
            time.setText(FormatUtils.getInstance().dateOnlyHoursFormatReceived(aXTChatMessage.getCreatedAt(), false));
        }

        @Override
        protected Object getPayloadForImageLoader(XTChatMessage message) {
            // Shown when the library requests the payload for a load; the default payload is
            // passed through untouched.
            ProgressBar progressBar = itemView.findViewById(R.id.progress_bar_chat_image);
            progressBar.setVisibility(View.VISIBLE);
            return super.getPayloadForImageLoader(message);
        }

        public IncomingImageMessageViewHolderCustom(View itemView, Object payload) {
            super(itemView, payload);
        }

    }

    /**
     * Entry point for configuration: chain the setters, then call build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects one layout resource id per message kind before build() turns them into holder
     * configs.
     */
    public static class Builder {
        /**
         * 0 means unset: build() then keeps the library's default for that kind or skips the
         * custom registration.
         */
        private int layoutOutcomingImage = 0, layoutIncomingImage = 0;
        private int layoutOutcomingText = 0, layoutIncomingText = 0;
        private int layoutOutgoingLocation = 0, layoutIncomingLocation = 0;
        private int layoutOutgoingQuotedAd = 0, layoutIncomingQuotedAd =0;

        private Builder() {
        }

        /**
         * Each setter stores a layout resource id and returns this for chaining; calling one twice
         * keeps the last value.
         */
        public final Builder setOutcomingImage(int aLayout) {
            layoutOutcomingImage = aLayout;
            return this;
        }

        public final Builder setIncomingImage(int aLayout) {
            layoutIncomingImage = aLayout;
            return this;
        }

        public final Builder setOutcomingText(int aLayout) {
            layoutOutcomingText = aLayout;
            return this;
        }

        public final Builder setIncomingText(int aLayout) {
            layoutIncomingText = aLayout;
            return this;
        }

        /**
         * Unlike the four setters above these are not final, so a subclass may override them.
         */
        public Builder setOutcomingLocation(int aLayout) {
            layoutOutgoingLocation = aLayout;
            return this;
        }

        public Builder setIncomingLocation(int aLayout) {
            layoutIncomingLocation = aLayout;
            return this;
        }

        public Builder setOutcomingQuotedAd(int aLayout) {
            layoutOutgoingQuotedAd = aLayout;
            return this;
        }

        public Builder setIncomingQuotedAd(int aLayout) {
            layoutIncomingQuotedAd = aLayout;
            return this;
        }


        /**
         * Creates the registry, then applies only the layouts that were set, so an unconfigured
         * kind keeps library behaviour.
         */
        public final XTMessageHolder build() {
            final XTMessageHolder holders = new XTMessageHolder();
            // One checker instance is shared by both custom registrations; the library passes it
            // the type byte to tell location from quoted-ad messages.
            final XTContentChecker checker = new XTContentChecker();
            // Text and image kinds swap in the custom holder classes only when a layout was
            // supplied.
            if (layoutOutcomingImage != 0) {
                holders.setOutcomingImageConfig(OutgoingImageMessageViewHolderCustom.class,
                        layoutOutcomingImage);
            }

            if (layoutIncomingImage != 0) {
                holders.setIncomingImageConfig(IncomingImageMessageViewHolderCustom.class,
                        layoutIncomingImage);
            }

            if (layoutOutcomingText != 0) {
                holders.setOutcomingTextConfig(OutgoingTextMessageViewHolderCustom.class,
                        layoutOutcomingText);
            }

            if (layoutIncomingText != 0) {
                holders.setIncomingTextConfig(IncomingTextMessageViewHolderCustom.class,
                        layoutIncomingText);
            }

            // Custom types need both directions: if either location layout is 0, neither location
            // holder is registered.
            if (layoutIncomingLocation != 0 && layoutOutgoingLocation != 0) {
                holders.registerContentType(
                        CONTENT_TYPE_LOCATION,
                        IncomingLocationMessageViewHolderCustom.class,
                        layoutIncomingLocation,
                        OutgoingLocationMessageViewHolderCustom.class,
                        layoutOutgoingLocation,
                        checker);
            }

            // Same rule for quoted ads: both the incoming and outgoing layouts must be set for the
            // pair to be registered.
            if (layoutIncomingQuotedAd != 0 && layoutOutgoingQuotedAd != 0) {
                holders.registerContentType(
                        CONTENT_TYPE_QUOTED_AD,
                        IncomingQuotedAdMessageViewHolderCustom.class,
                        layoutIncomingQuotedAd,
                        OutgoingQuotedAdMessageViewHolderCustom.class,
                        layoutOutgoingQuotedAd,
                        checker);
            }

            // Returned ready to hand to the messages adapter; later changes to the Builder do not
            // affect it.
            return holders;
        }


    }

}
