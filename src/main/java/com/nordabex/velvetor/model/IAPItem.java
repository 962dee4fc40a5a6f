/*
 * Describes a purchasable credit pack. Product id, credit count and description come from JSON or
 * from the debug list, while price and the billing SkuDetails are attached afterwards by callers.
 * toJSON writes the same three keys fromJSON reads, so those fields round-trip; price and
 * SkuDetails are not serialized.
 */
package com.nordabex.velvetor.model;

import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPItem implements JSONable<IAPItem> {
    private String ID;
    /**
     * Stays null until setSkuAssociated links the billing library's product details to this item.
     */
    private SkuDetails SkuAssociated;
    public Integer credits;
    public String description;
    public String price;


    /**
     * Private, so getDebugSkus is the only way to build an item without JSON.
     */
    private IAPItem(String id, Integer credits, String description) {
        this.ID = id;
        this.credits = credits;
        this.description = description;
    }

    public IAPItem(JSONObject json) {
        fromJSON(json);
    }

    public String getId() {
        return ID;
    }

    public SkuDetails getSkuAssociated() {
        return SkuAssociated;
    }

    public void setSkuAssociated(SkuDetails skuAssociated) {
        SkuAssociated = skuAssociated;
    }

    /**
     * Builds a new list on every call, four items each worth 40 credits.
     */
    public static List<IAPItem> getDebugSkus() {
        List<IAPItem> items = new ArrayList<>(4);
        // Static test product IDs for mock in-app purchases
        items.add(new IAPItem("android.test.purchased", 40, "Purchased"));
        items.add(new IAPItem("android.test.canceled", 40, "Canceled"));
        items.add(new IAPItem("android.test.refunded", 40, "Refunded"));
        items.add(new IAPItem("android.test.item_unavailable", 40, "Unavailable"));

        return items;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("product_id", this.ID);
            data.put("description", this.description);
            data.put("credits", this.credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJSON(JSONObject json) {
        try {
            // A missing or mistyped key throws; fields read before the failure keep their values,
            // and the raw JSON is logged to help diagnose the payload.
            this.ID = json.getString("product_id");
            this.description = json.getString("description");
            this.credits = json.getInt("credits");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("IAPItem", "json:\n" + json);
        }
    }
}
