/*
 * Holds the server's receipt for an in-app purchase, read entirely in the constructor from "code",
 * the credit count and the Google product, transaction and purchase token fields.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOrderReceipt implements JSONable<IAPOrderReceipt> {
    private long ID;
    public Integer credits;
    public String productID;
    public String transactionID;
    public String purchaseToken;

    public IAPOrderReceipt(JSONObject json) {
        try {
            // A missing key throws and leaves this field and the ones after it at their defaults,
            // 0 or null.
            ID = json.getLong("code");
            credits = json.getInt("credits");
            productID = json.getString("google_product_id");
            transactionID = json.getString("google_transaction_id");
            purchaseToken = json.getString("google_purchase_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json) {

    }
}
