/*
 * Holds one map cluster parsed from JSON: a key, a document count, a centre point, and minimum and
 * maximum latitude and longitude. Each of these values is read from a nested object's value field.
 * A second form sets only text, lat and lon through its own constructor, and fromJSON never
 * touches those three fields.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class XTCluster implements JSONable<XTCluster> {

    public double latitude;

    public double longitude;

    public String key;

    public int doc_count;

    public String latitudeMaxString;

    public double latitudeMax;

    public String longitudeMin;

    public String longitudeMinString;

    public String latitudeMinString;

    public double latitudeMin;

    public String longitudeMaxString;

    public double longitudeMax;

    public Double lat;

    public Double lon;

    public String text;

    public XTCluster(){

    }

    public XTCluster (JSONObject json) {
        this.fromJSON(json);
    }

    public XTCluster(String text, Double lat, Double lon){
        this.text = text;
        this.lat = lat;
        this.lon = lon;
    }

    public XTCluster(String bottom_right, String top_left){

    }


    @Override
    public JSONObject toJSON() {
        return null;
    }


    @Override
    public void fromJSON(JSONObject json) {

        // Every field uses a throwing getter, so the first missing key is logged and stops the
        // read. Fields set before it are kept, and later ones stay at their defaults.
        try {
            this.key = json.getString("key");
            this.doc_count = json.getInt("doc_count");

            // Each bound is read twice from the same nested value, once as a number and once as
            // text.
            this.latitudeMax = json.getJSONObject("max_lat").getDouble("value");
            this.latitudeMaxString = json.getJSONObject("max_lat").getString("value");

            this.longitudeMax = json.getJSONObject("max_lng").getDouble("value");
            this.longitudeMaxString = json.getJSONObject("max_lng").getString("value");

            // The centre point comes from lat and lng, separate from the four bound objects.
            this.latitude = json.getJSONObject("lat").getDouble("value");
            this.longitude = json.getJSONObject("lng").getDouble("value");

            this.latitudeMin = json.getJSONObject("min_lat").getDouble("value");
            this.latitudeMinString = json.getJSONObject("min_lat").getString("value");

            this.longitudeMin = json.getJSONObject("min_lng").getString("value");
            this.longitudeMinString = json.getJSONObject("min_lng").getString("value");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Formats the count as a whole number in the default locale, e.g. 42 becomes "42".
     */
    public String getAdCount(){
        return  String.format("%d", this.doc_count);
    }
}
