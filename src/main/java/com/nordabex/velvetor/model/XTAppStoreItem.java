/*
 * Describes a purchasable store product with an id, a description and a credit amount, read from
 * and written to JSON under product_id, desc and credits.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class XTAppStoreItem implements JSONable<XTAppStoreItem> {

    public String ID;

    public String desc;

    public Double credits;

    public XTAppStoreItem () {
        //Default
    }

    @Override
    public JSONObject toJSON() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("product_id", this.ID);
            payload.put("desc", this.desc);
            payload.put("credits", this.credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public void fromJSON(JSONObject payload) {
        // Fields are read in order with throwing getters, so a missing key is only logged, stops
        // the read at that point and leaves later fields unset.
        try {
            this.ID = payload.getString("product_id");
            this.desc = payload.getString("desc");
            this.credits = payload.getDouble("credits");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always shows two decimals in the device's default locale, e.g. 4.5 becomes "4.50" or "4,50".
     */
    public String getPrice(){
        return String.format("%.2f", this.credits);
    }
}
