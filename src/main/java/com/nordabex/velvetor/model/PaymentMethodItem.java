/*
 * Represents a saved payment entry: an id, its insert date and the nested PaymentMethod, all
 * parsed from one JSON object.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodItem implements JSONable<PaymentMethodItem> {
    private long id;
    private Date date_insert;
    private PaymentMethod paymentMethod;

    public PaymentMethodItem(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json) {
        try {
            // "id" is required; without it a JSONException skips the date and the method, leaving
            // both null.
            this.id = json.getLong("id");
            // A null or missing date_insert gives null directly instead of passing an empty string
            // to the formatter.
            this.date_insert = json.isNull("date_insert") ? null : FormatUtils.getInstance().dateFromString(json.optString("date_insert"));
            // An absent or null payment_method leaves paymentMethod null.
            if (!json.isNull("payment_method")) {
                paymentMethod = new PaymentMethod(json.getJSONObject("payment_method"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return id;
    }

    public Date getDate_insert() {
        return date_insert;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

}
