/*
 * Holds one venue category parsed from JSON, with its names, an optional icon and a primary flag;
 * each field is null when its key is missing or JSON null.
 */
package com.nordabex.velvetor.location.foursquare;

import com.nordabex.velvetor.model.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class XTVenueCategory implements JSONable<XTVenueCategory> {

    private String id;
    private String name;
    private String pluralName;
    private String shortName;
    /**
     * The adapter reads only the first category's icon to build its image URL.
     */
    private XTVenueCategoryIcon icon;
    private Boolean primary;

    public XTVenueCategory(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        // Fields are read in order, so a JSONException, for example from an "icon" that isn't an
        // object, leaves that field and all later ones null.
        try {
            id = !jsonObject.isNull("id") ? jsonObject.getString("id") : null;
            name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
            pluralName = !jsonObject.isNull("pluralName") ? jsonObject.getString("pluralName") : null;
            shortName = !jsonObject.isNull("shortName") ? jsonObject.getString("shortName") : null;
            // The nested icon parses itself and catches its own JSON errors.
            icon = !jsonObject.isNull("icon") ? new XTVenueCategoryIcon(jsonObject.getJSONObject("icon")) : null;
            primary = !jsonObject.isNull("primary") ? jsonObject.getBoolean("primary") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    public String getShortName() {
        return shortName;
    }

    public XTVenueCategoryIcon getIcon() {
        return icon;
    }

    public Boolean getPrimary() {
        return primary;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
