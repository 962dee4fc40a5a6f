/*
 * Parses one venue: its id and name, an optional location, its categories and the id of its venue
 * page. XTVenueRecyclerAdapter shows the name, the location's address and the first category's
 * icon, and compares venues by id.
 */
package com.nordabex.velvetor.location.foursquare;

import com.nordabex.velvetor.model.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XTVenue implements JSONable<XTVenue> {

    private String ID;
    private String name;
    private XTVenueLocation venueLocation;
    private List<XTVenueCategory> venueCategories;
    /**
     * Only the id inside the "venuePage" object is kept.
     */
    private Long venuePage;

    /**
     * Leaves every field null, including venueCategories.
     */
    public XTVenue() {
    }

    public XTVenue(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        try {
            ID = !jsonObject.isNull("id") ? jsonObject.getString("id") : null;
            name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
            // optJSONObject returns null when "location" is absent or not an object, so
            // venueLocation stays null.
            JSONObject locationObject = jsonObject.optJSONObject("location");

            if (locationObject != null)
                venueLocation = new XTVenueLocation(locationObject);

            venueCategories = new ArrayList<>();
            // "categories" is required: when it is missing, the JSONException is caught,
            // venueCategories stays empty and venuePage, read after it, stays null.
            for (int i = 0; i < jsonObject.getJSONArray("categories").length(); i++) {
                venueCategories.add(new XTVenueCategory(jsonObject.getJSONArray("categories").getJSONObject(i)));
            }
            venuePage = !jsonObject.isNull("venuePage") ? jsonObject.getJSONObject("venuePage").getLong("id") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public XTVenueLocation getVenueLocation() {
        return venueLocation;
    }

    public List<XTVenueCategory> getVenueCategories() {
        return venueCategories;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
