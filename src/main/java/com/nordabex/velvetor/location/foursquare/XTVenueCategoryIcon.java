/*
 * Holds the two string parts of a category icon URL; XTVenueRecyclerAdapter joins them around a
 * size as prefix + "88" + suffix.
 */
package com.nordabex.velvetor.location.foursquare;

import com.nordabex.velvetor.model.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class XTVenueCategoryIcon implements JSONable<XTVenueCategoryIcon> {

    private String prefix;
    private String suffix;

    public XTVenueCategoryIcon(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        try {
            // A missing or JSON null key leaves its part null; getString turns any other present
            // value into a string.
            prefix = !jsonObject.isNull("prefix") ? jsonObject.getString("prefix") : null;
            suffix = !jsonObject.isNull("suffix") ? jsonObject.getString("suffix") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
