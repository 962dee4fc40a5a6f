/*
 * Parses a venue search reply into an optional meta block and the list of venues under "response".
 */
package com.nordabex.velvetor.location.foursquare;

import com.nordabex.velvetor.model.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XTFourSquareResponse implements JSONable<XTFourSquareResponse> {

    private XTVenueMeta meta;
    private List<XTVenue> venues;

    public XTFourSquareResponse(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        try {
            // A missing or JSON null "meta" leaves meta null.
            meta = !jsonObject.isNull("meta") ? new XTVenueMeta(jsonObject.getJSONObject("meta")) : null;
            // venues is created before the loop, so a missing "response" or "venues" throws, is
            // caught and leaves an empty list; a failure partway through the array keeps the
            // venues already added.
            venues = new ArrayList<>();
            for (int i = 0; i < jsonObject.getJSONObject("response").getJSONArray("venues").length(); i++) {
                venues.add(new XTVenue(jsonObject.getJSONObject("response").getJSONArray("venues").getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public XTVenueMeta getMeta() {
        return meta;
    }

    public List<XTVenue> getVenues() {
        return venues;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
