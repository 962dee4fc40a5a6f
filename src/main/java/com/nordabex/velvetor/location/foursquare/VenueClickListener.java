/*
 * Callback handed the venue a user taps in the venue list.
 */
package com.nordabex.velvetor.location.foursquare;

public interface VenueClickListener {
    void onVenueClick(final XTVenue venue);
}
