package com.nordabex.velvetor.CCPA;

import com.google.android.gms.maps.model.LatLng;

/**
 * An interface that should be implemented by classes wishing to receive location
 * change events when {@link ICCPAHandler#registerActivePositionTracking}
 * has been called.
 */
public interface PositionTrakingListener {
    /**
     * <p>Fired when the device's location has been determined
     * Parameters:</p>
     * <em>location (LatLng): </em>Latitude Longitude Point
     * @param location a {@link LatLng} object containing the new location of the user
     */
    void onPosition(LatLng location);
}
