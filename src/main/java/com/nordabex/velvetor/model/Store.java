/*
 * Models a store read from JSON: contact details, social links, coordinates, dates and flags that
 * decide whether the store appears in ads, chat and gamification. fromJSON uses opt reads
 * throughout, so missing keys give defaults instead of exceptions, and the embedded user is parsed
 * when present. getLocation and getDistance turn lat and lon into a LatLng or a distance in
 * meters, and the shouldHide methods read the three flags, treating 1 as shown.
 */
package com.nordabex.velvetor.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Store implements JSONable<Store> {
    /**
     * Boxed, so it is null after the no-arg constructor until a value is set.
     */
    private Long ID;
    /**
     * Fallback user id, read from the same nested object as user; getUserId prefers the User
     * object's id.
     */
    private long userID;

    public String store_name;
    public Date dateInsert;
    public Date dateUpdate;
    public Date contractDateExpiry;

    public String secondaryPhone;
    public String phone;
    public String email;
    public String web;
    public String fax;
    public String openingTime;
    public String positionDescription;
    public Integer show_full_price;
    public Integer ads_enabled;
    public Integer chat_enabled;
    public Integer gamification_enabled;
    public String url;
    public String facebook;
    public String instagram;

    public Integer fixedDiscountPercentage;

    public Double lat;
    public Double lon;
    public User user;


    public Store() {

    }

    public Store(long ID) {
        this.ID = ID;
    }

    public Store(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    public long getId() {
        return ID;
    }


    @Override
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            FormatUtils fu = FormatUtils.getInstance();
            // Only the id is serialized; none of the other fields are sent.
            data.put("id", this.ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJSON(JSONObject json) {
        FormatUtils fu = FormatUtils.getInstance();
        // optLong returns 0 for a missing or non-numeric id.
        ID = json.optLong("id"); // Non può mai essere null
        email = json.optString("e_mail");
        store_name = json.optString("store_name");
        // optDouble yields NaN when the key is missing, so lat and lon are NaN rather than null in
        // that case.
        lat = json.optDouble("lat");
        lon = json.optDouble("lng");
        dateInsert = fu.dateFromString(json.optString("date_insert"));
        dateUpdate = fu.dateFromString(json.optString("date_update"));
        phone = json.optString("telephone");
        secondaryPhone = json.optString("telephone2");
        fax = json.optString("fax");
        web = json.optString("web");
        openingTime = json.optString("opening_time");
        url = json.optString("store_url");
        facebook = json.optString("facebook");
        instagram = json.optString("instagram");
        // Null or missing position_description stays null, whereas the plain optString reads above
        // give an empty string for a missing key.
        positionDescription = json.isNull("position_description") ? null : json.optString("position_description");
        show_full_price = json.isNull("show_full_price") ? null : json.optInt("show_full_price");
        // The three visibility flags default to 1 when null or missing, so a store without them is
        // shown everywhere; show_full_price and discount_percentage default to null instead.
        ads_enabled = json.isNull("ads_enabled") ? 1 : json.optInt("ads_enabled");
        chat_enabled = json.isNull("chat_enabled") ? 1 : json.optInt("chat_enabled");
        gamification_enabled = json.isNull("gamification_enabled") ? 1 : json.optInt("gamification_enabled");
        fixedDiscountPercentage = json.isNull("discount_percentage") ? null : json.optInt("discount_percentage");
        if (!json.isNull("user")) {
            user = new User(json.optJSONObject("user"));
            // userID is the nested object's "id", 0 if that key is absent.
            userID = json.optJSONObject("user").optLong("id");
        }
        // The expiry date is parsed as UTC, unlike the insert and update dates.
        contractDateExpiry = json.isNull("contract_date_expiry") ? null : fu.getUTCDateFromString(json.optString("contract_date_expiry"));

    }

    public long getUserId() {
        return user != null ? user.getIdLong() : userID;
    }

    public boolean havePositionDescription() {
        // Treats as absent whatever User.isEmptyString flags, an empty string, and the text "null"
        // in any letter case, e.g. "Null" returns false.
        if (User.isEmptyString(positionDescription)) {
            return false;
        } else if (positionDescription.length() <= 0) {
            return false;
        } else if (positionDescription.equalsIgnoreCase("null")) {
            return false;
        } else {
            return true;
        }
    }

    public LatLng getLocation() {
        // Requires lat and lon to be set: LatLng takes primitive doubles, so a null value throws
        // NullPointerException on unboxing.
        return new LatLng(lat, lon);
    }

    public String getStore_name() {
        return store_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getSecondaryPhone() {
        return secondaryPhone;
    }

    public String getEmail() {
        return email;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Integer getFixedDiscountPercentage() {
        return fixedDiscountPercentage;
    }

    // Distanza tra lo store e una posizione
    public float getDistance(Location locationOf) {
        // A temporary Location with an empty provider name only carries the store coordinates for
        // distanceTo; lat and lon must be non-null here too.
        Location storeLocation = new Location("");
        storeLocation.setLatitude(getLat());
        storeLocation.setLongitude(getLon());

        // Distance in Meters
        return locationOf.distanceTo(storeLocation);
    }

    /**
     * return TRUE se si deve nascondere la store alle pubblicità, FALSE altrimenti
     */
    public boolean shouldHideStoreAds() {
        // Hides only for a non-null value other than 1, e.g. 0 hides while 1 or null shows; since
        // fromJSON maps null to 1, a parsed store hides only when the server sends another value.
        return ads_enabled != null && ads_enabled != 1;
    }

    /**
     * return TRUE se si deve nascondere la store alle trattative, FALSE altrimenti
     */
    public boolean shouldHideStoreChat() {
        // Same rule as for ads: only a non-null value other than 1 hides the store from chat.
        return chat_enabled != null && chat_enabled != 1;
    }

    /**
     * return TRUE se si deve nascondere la store alla gamification, FALSE altrimenti
     */
    public boolean shouldHideStoreGamification() {
        // Same rule again, applied to the gamification flag.
        return gamification_enabled != null && gamification_enabled != 1;
    }

}
