/*
 * Parses one search result group from a JSON object: its type, ad count, an optional distance and
 * unit, an optional user, a store and up to four ads. The distance is read only when the instance
 * was built with a Context, and each kept ad is stamped with the group's distance and unit.
 * fromJSON must therefore read distance and distance_unit before it builds the ads. One
 * constructor wraps a plain list of users with no JSON, and XTSearchStore can copy these fields
 * into its own form.
 */
package com.nordabex.velvetor.model;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XTSearchList implements JSONable<XTSearchList> {

    public String type;
    public int ad_count;
    public Store store;
    public User user;
    public List<XTAd> ads;
    public List<User> users = null;
    public Float distance;
    public String distance_unit;
    /**
     * Only checked for null in fromJSON; when it is null, distance is never parsed and stays null.
     */
    private Context mContext;


    public XTSearchList() {

    }

    public XTSearchList(List<User> users){
        this.users = users;
    }

    public XTSearchList(JSONObject obj) {
        fromJSON(obj);
    }

    /**
     * mContext is set before fromJSON runs because it gates distance parsing.
     */
    public XTSearchList(JSONObject obj, Context context){
        mContext = context;
        fromJSON(obj);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try  {
            obj.put("ad_count", ad_count);
            obj.put("distance", distance);
            obj.put("ads", ads);
            obj.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJSON(JSONObject obj) {
        try  {
            type = obj.getString("type");

            ad_count = obj.getInt("ad_count");

            // A string containing "NaN" or "null" is stored as a null distance; any other string
            // goes to Float.valueOf, e.g. "3.5" becomes 3.5f.
            if (mContext != null && !obj.isNull("distance")) {
                obj.get("distance");
                String distanceValue = obj.getString("distance");
                if (!distanceValue.contains("NaN") && !distanceValue.contains("null"))
                    distance = Float.valueOf(obj.getString("distance"));
                else
                    distance = null;
            }

            if (!obj.isNull("distance_unit"))
                distance_unit = obj.getString("distance_unit");

            if (!obj.isNull("user")){
                JSONObject jUser = obj.getJSONObject("user");
                user = new User(jUser);
            }

            // A missing or null store yields an empty Store instead of null, unlike user, which
            // stays null.
            if (obj.isNull("store"))
                store = new Store();
            else
                store = new Store(obj.getJSONObject("store"));

            JSONArray jAdsArr = obj.getJSONArray("ads");

            // at most the first four ads are kept
            ads = new ArrayList<>();
            // Loops over ad_count rather than the array length, capped at four. With ad_count 7,
            // only indexes 0 to 3 are parsed. If ad_count is larger than the array, getJSONObject
            // throws JSONException and ads keeps only what was added so far.
            for (int i = 0; i < ad_count; i++) {
                if (i >= 4)
                    break;
                ads.add(new XTAd(jAdsArr.getJSONObject(i)));
                // ads.get(i) is the ad just added, because each pass adds exactly one element at
                // index i.
                ads.get(i).distance = distance;
                ads.get(i).distance_unit = distance_unit;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a null distance to 0f, so callers see a missing distance as zero.
     */
    public float getDistance() {
        return distance != null ? distance : 0f;
    }

    private float roundDecimal(float value){
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_UP);
        return bigDecimal.floatValue();
    }
}
