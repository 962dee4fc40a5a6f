/*
 * Reads three integer counters (used, max_items, available) and an optional min_date_expiry from a
 * JSON object; toJSON returns null, so data only flows from JSON into this object.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTProductsGeoArea implements JSONable<XTProductsGeoArea> {

    public int used;
    public int max_items;
    public int available;
    public Date min_date_expiry;


    public XTProductsGeoArea(JSONObject obj) {
        fromJSON(obj);
    }

    @Override
    public void fromJSON(JSONObject obj) {
        try  {
            used = obj.getInt("used");
            max_items = obj.getInt("max_items");
            available = obj.getInt("available");
            // optString does not throw on a missing key, so an absent expiry does not abort
            // parsing; the resulting Date depends on what dateFromString returns for that input.
            min_date_expiry = FormatUtils.getInstance().dateFromString(obj.optString("min_date_expiry"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

}
