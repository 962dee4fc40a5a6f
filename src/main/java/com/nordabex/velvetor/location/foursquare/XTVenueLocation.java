/*
 * Parses a venue's location: street address, coordinates, labeled coordinate pairs, distance,
 * postal and regional fields, and pre-formatted address lines. Scalar fields are null when their
 * key is missing or JSON null. The two lists are created empty just before they are filled.
 */
package com.nordabex.velvetor.location.foursquare;

import com.nordabex.velvetor.model.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XTVenueLocation implements JSONable<XTVenueLocation> {
    private String address;
    private String crossStreet;
    private Double lat;
    private Double lng;
    /**
     * Filled from "labeledLatLngs"; empty when that key is missing.
     */
    private List<XTLabeledLatLngs> labeledLatLngList;
    /**
     * Read with getDouble, so an integer such as 120 becomes 120.0.
     */
    private Double distance;
    private String postalCode;
    private String cc;
    private String city;
    private String state;
    private String country;
    /**
     * One string per line of the address, in the order the JSON array gives them.
     */
    private List<String> formattedAddress;

    public XTVenueLocation(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        // Steps run in order and the first JSONException ends parsing. A missing "labeledLatLngs"
        // leaves that list empty and parsing continues. A missing
        // "formattedAddress" leaves it an empty list.
        try {
            address = !jsonObject.isNull("address") ? jsonObject.getString("address") : null;
            crossStreet = !jsonObject.isNull("crossStreet") ? jsonObject.getString("crossStreet") : null;
            lat = !jsonObject.isNull("lat") ? jsonObject.getDouble("lat") : null;
            lng = !jsonObject.isNull("lng") ? jsonObject.getDouble("lng") : null;

            labeledLatLngList = new ArrayList<>();
            // The isNull check in the condition lets a missing array end the loop without
            // throwing; a present value that isn't an array throws, and every field after it stays
            // null.
            for (int i = 0; !jsonObject.isNull("labeledLatLngs") && i < jsonObject.getJSONArray("labeledLatLngs").length(); i++) {
                labeledLatLngList.add(new XTLabeledLatLngs(jsonObject.getJSONArray("labeledLatLngs").getJSONObject(i)));
            }

            distance = !jsonObject.isNull("distance") ? jsonObject.getDouble("distance") : null;
            postalCode = !jsonObject.isNull("postalCode") ? jsonObject.getString("postalCode") : null;
            cc = !jsonObject.isNull("cc") ? jsonObject.getString("cc") : null;
            city = !jsonObject.isNull("city") ? jsonObject.getString("city") : null;
            state = !jsonObject.isNull("state") ? jsonObject.getString("state") : null;
            country = !jsonObject.isNull("country") ? jsonObject.getString("country") : null;

            // Read last, so a missing "formattedAddress" costs no other field. Example:
            // {"address":"A","lat":1.5,"formattedAddress":["A","B"]} gives address "A", lat 1.5,
            // lng null, an empty labeled list and the lines A and B.
            formattedAddress = new ArrayList<>();
            for (int i = 0; i < jsonObject.getJSONArray("formattedAddress").length(); i++) {
                formattedAddress.add(jsonObject.getJSONArray("formattedAddress").getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAddress() {
        return address;
    }

    public String getCrossStreet() {
        return crossStreet;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show in this object.
     */
    public List<XTLabeledLatLngs> getLabeledLatLngList() {
        return labeledLatLngList;
    }

    public Double getDistance() {
        return distance;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCc() {
        return cc;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public List<String> getFormattedAddress() {
        return formattedAddress;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
