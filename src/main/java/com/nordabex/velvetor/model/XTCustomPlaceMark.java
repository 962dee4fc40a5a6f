/*
 * Holds an integer id, a string value and a Google Maps marker in public fields.
 */
package com.nordabex.velvetor.model;

import com.google.android.gms.maps.model.Marker;

public class  XTCustomPlaceMark {

    public int ID;
    public String value;
    public Marker CLplacemark;

    public XTCustomPlaceMark(final Marker placeMark) {
    }
}
