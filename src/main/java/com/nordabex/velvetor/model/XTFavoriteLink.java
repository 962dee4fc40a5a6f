/*
 * Reads a favorite record: its id, its insert date and, from _links, the id of the user who made
 * it and the id of the ad, each parsed from the last path segment of the href. toJSON writes back
 * only the id.
 */
package com.nordabex.velvetor.model;

import android.net.Uri;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTFavoriteLink implements JSONable<XTFavoriteLink> {

    public long ID;
    public long sellerPrivateID;
    public long adId;
    public Date dateInsert;

    public XTFavoriteLink(JSONObject json) {
        fromJSON(json);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        FormatUtils format = FormatUtils.getInstance();
        try {
            ID = json.getLong("id");
            dateInsert = format.dateFromString(json.optString("date_insert"));

            // LINK: link to the seller user/private that favorited it
            JSONObject jsonLinks = json.getJSONObject("_links");
            // The _links, user and ad keys are all required; a missing one throws JSONException,
            // caught below, so the ids after it stay 0.
            JSONObject jsonSellerPrivateLink = jsonLinks.getJSONObject("user");

            Uri location = Uri.parse(jsonSellerPrivateLink.getString("href"));
            String adIdString = location.getLastPathSegment();
            // For example, an href ending in /users/15 gives 15; a non-numeric segment throws
            // NumberFormatException, which is not caught.
            sellerPrivateID = Long.parseLong(adIdString);

            // LINK: the ad which the user has favorite
            JSONObject jsonLinkAd = jsonLinks.getJSONObject("ad");

            location = Uri.parse(jsonLinkAd.getString("href"));
            adIdString = location.getLastPathSegment();
            adId = Long.parseLong(adIdString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getId() {return ID;}
}
