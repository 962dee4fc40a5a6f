/*
 * Holds one labeled coordinate pair read from JSON; each field is null when its key is missing or
 * JSON null.
 */
package com.nordabex.velvetor.location.foursquare;

import com.nordabex.velvetor.model.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class XTLabeledLatLngs implements JSONable<XTLabeledLatLngs> {

    private String label;
    /**
     * Boxed so that absence stays null instead of 0.0.
     */
    private Double lat;
    private Double lng;

    public XTLabeledLatLngs(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        try {
            label = !jsonObject.isNull("label") ? jsonObject.getString("label") : null;
            // If "lat" holds a non-numeric value, getDouble throws and both lat and lng remain
            // null.
            lat = !jsonObject.isNull("lat") ? jsonObject.getDouble("lat") : null;
            lng = !jsonObject.isNull("lng") ? jsonObject.getDouble("lng") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLabel() {
        return label;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
