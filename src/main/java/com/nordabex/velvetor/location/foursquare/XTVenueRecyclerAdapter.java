/*
 * Binds venues from a paged list to rows, drawing position 0 as a static header layout and every
 * other position as a venue row. Items come from the base class's differ and are matched by id; a
 * null item is a placeholder shown in its loading state. Tapping a loaded row passes its venue to
 * the static VenueClickListener and then presses back on the hosting MainActivity.
 */
package com.nordabex.velvetor.location.foursquare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class XTVenueRecyclerAdapter extends BaseDiffRecyclerAdapter<XTVenue> {

    public static final int VIEW_VENUE_HEADER = 0;
    public static final int VIEW_VENUE_GENERAL = 1;

    /**
     * Static, so one listener is shared by every adapter instance until it is replaced; while it
     * is null, row taps do nothing.
     */
    static VenueClickListener clickListener;

    public static void setVenueClickListener(VenueClickListener listener){
        clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_VENUE_HEADER: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.venue_header_recycler_item, parent, false);
                return new VenueHeaderViewHolder(view);
            }
            case VIEW_VENUE_GENERAL: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.venue_recycler_item, parent, false);
                return new VenueViewHolder(view);
            }
            default:
                // Only the two types returned by getItemViewType reach here.
                throw new IllegalArgumentException("Invalid viewType: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders are not bound, and position 0 is always a header, so the differ's item at
        // index 0 is never read here.
        if(holder instanceof VenueViewHolder) {
            // Null means a placeholder not yet loaded, since placeholders are enabled; loaded rows
            // get a fresh click handler on every bind, so a recycled row reports the venue it now
            // shows.
            final XTVenue item = differ.getItem(position);
            if(item == null)
                ((VenueViewHolder) holder).reset();
            else {
                ((VenueViewHolder) holder).setData(item);
                ((VenueViewHolder) holder).getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener set, the tap is ignored and the screen stays open.
                        if(clickListener != null) {
                            clickListener.onVenueClick(item);
                            ((MainActivity) view.getContext()).onBackPressed();
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: five positions give one header at 0 and venue rows at 1 to 4.
        if(position == 0)
            return VIEW_VENUE_HEADER;
        else
            return VIEW_VENUE_GENERAL;
    }

    @Override
    public void onLongClickItemViewHolder(int position, View view) {

    }

    @Override
    protected DiffUtil.ItemCallback<XTVenue> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTVenue>() {
            @Override
            public boolean areItemsTheSame(XTVenue oldItem, XTVenue newItem) {
                // Compares venue ids; oldItem's id must be non-null to call equals on it.
                return oldItem.getID().equals(newItem.getID());
            }

            @Override
            public boolean areContentsTheSame(XTVenue oldItem, XTVenue newItem) {
                // XTVenue declares no equals, so this is identity: a freshly parsed copy of the
                // same venue counts as changed and is rebound.
                return oldItem.equals(newItem);
            }
        };
    }

    /**
     * Shows a fixed layout, so setData and reset have nothing to do.
     */
    public static class VenueHeaderViewHolder extends BaseRecyclerAdapter.BaseViewHolder<Void> {

        public VenueHeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setData(Void item) {

        }

        @Override
        public void reset() {

        }
    }

    public static class VenueViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTVenue> {

        public LoaderTextView place;
        public LoaderTextView address;
        public SquareLoaderImageView image;
        public View rowView;

        public VenueViewHolder(View itemView) {
            super(itemView);

            place = itemView.findViewById(R.id.venue_place_title);
            address = itemView.findViewById(R.id.venue_place_address);
            image = itemView.findViewById(R.id.venue_place_icon);
            rowView = itemView;
        }

        public View getItemView() {
            return rowView;
        }

        @Override
        public void setData(XTVenue item) {
            place.setText(item.getName());
            // The venue location is null when the JSON had no "location" object.
            address.setText(item.getVenueLocation() != null ? item.getVenueLocation().getAddress() : "");
            // Only the first category's icon is loaded; with no categories the image view is left
            // unchanged.
            if (item.getVenueCategories().size() > 0) {
                // icon URL is prefix + size + suffix
                String icon = item.getVenueCategories().get(0).getIcon().getPrefix() + "88" +
                        item.getVenueCategories().get(0).getIcon().getSuffix();
                Client.getInstance().getImage(icon, image, 2);
            }
        }

        /**
         * Returns all three views to their loader appearance, which is how placeholder rows are
         * shown.
         */
        @Override
        public void reset() {
            place.resetLoader();
            address.resetLoader();
            image.resetLoader();
        }
    }
}
