/*
 * Holds a store search result: the ad count, the distance as a primitive float, the ads, and an
 * optional user and store. The values are either parsed from JSON or copied from an XTSearchList.
 * Unlike XTSearchList, it keeps every ad up to ad_count, reads distance without needing a Context,
 * and leaves store null when the key is absent.
 */
package com.nordabex.velvetor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XTSearchStore implements JSONable<XTSearchStore> {

    public int ad_count;
    public Store store;
    public User user;
    public List<XTAd> ads;
    /**
     * Because this is a primitive, a missing distance reads as 0.
     */
    public float distance;

    public XTSearchStore(JSONObject obj) {
        fromJSON(obj);
    }

    /**
     * Fields are copied by reference, so ads is the same list as item's. A null distance on item
     * becomes 0.
     */
    public XTSearchStore(XTSearchList item) {
        ad_count = item.ad_count;
        distance = item.getDistance();
        ads = item.ads;
        user = item.user;
        store = item.store;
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
            ad_count = obj.getInt("ad_count");
            // getString also accepts a JSON number, e.g. 2.5 becomes "2.5" before parseFloat.
            if (!obj.isNull("distance"))
                distance = Float.parseFloat(obj.getString("distance"));
            JSONArray jAdsArr = obj.getJSONArray("ads");

            ads = new ArrayList<XTAd>();
            // Reads exactly ad_count entries with no cap. If ad_count is larger than the array,
            // getJSONObject throws, so user and store below are never parsed.
            for (int i = 0; i < ad_count; i++)
                ads.add(new XTAd(jAdsArr.getJSONObject(i)));

            if (!obj.isNull("user")){
                JSONObject jUser = obj.getJSONObject("user");
                user = new User(jUser);
            }

            if (!obj.isNull("store")){
                JSONObject jStore = obj.getJSONObject("store");
                store = new Store(jStore);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public float getDistance() {
        return distance ;
    }
}
