/*
 * Parses a store's statistics from JSON: ad totals, most-viewed ads, product and service counts,
 * feedback counts and incoming calls. fromJSON also derives the product and service shares as
 * rounded percentage strings. Parsing stops at the first missing or mistyped key, so fields after
 * it keep their defaults of 0, null or an empty list.
 */
package com.nordabex.velvetor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreStatistics implements JSONable<StoreStatistics> {

    private int total;
    private int active;
    private String products_percentage;
    private String services_percentage;
    private int products_total;
    private int services_total;
    private int feedback_total;
    private int feedback_positive;
    private int feedback_negative;
    private int ingoing_calls;

    /**
     * fromJSON appends to this list, so calling it twice on the same instance adds the ads again
     * rather than replacing them.
     */
    private List<XTAd> most_viewed = new ArrayList<>();

    /**
     * Leaves every count at 0, both percentage strings null and most_viewed empty.
     */
    public StoreStatistics() {

    }

    public StoreStatistics(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json) {
        try {
            JSONObject ads = json.getJSONObject("ads");

            this.total = ads.getInt("total");
            this.active = ads.getInt("active");
            JSONArray jsonArrayMostViewed = ads.getJSONArray("most_viewed");
            // An empty array adds nothing; each element must be an object, which is parsed as an
            // XTAd.
            if (jsonArrayMostViewed != null && jsonArrayMostViewed.length() > 0) {
                for (int i = 0; i < jsonArrayMostViewed.length(); i++) {
                    JSONObject objectAd = jsonArrayMostViewed.getJSONObject(i);
                    most_viewed.add(new XTAd(objectAd));
                }
            }

            JSONObject objectProducts = ads.getJSONObject("products");
            products_total = objectProducts.getInt("total");
            JSONObject objectServices = ads.getJSONObject("services");
            services_total = objectServices.getInt("total");

            // Summed as a double so the divisions below are not integer divisions; this local
            // total shadows the field of the same name.
            double total = products_total + services_total;

            double[] values = {products_total, services_total};
            double[] percentages = new double[2];

            // Share of products and services over the total, as percentages
            for (int i = 0; i < 2; i++) {
                // A zero total would divide zero by zero and give NaN, so both shares become 0
                // instead.
                if (total == 0)
                    percentages[i] = 0;
                else {
                    // For example, 3 products and 1 service give 75.0 and 25.0.
                    percentages[i] = (values[i] / total) * 100;
                }
            }

            double percProdotti = percentages[0];
            double percServizi = percentages[1];

            // Math.round returns a long, so the strings carry no decimals, e.g. 66.67 becomes
            // "67". Each share is rounded on its own, so the two can sum to 101: 1 product and 7
            // services give 12.5 and 87.5, stored as "13" and "88".
            this.products_percentage = String.valueOf(Math.round(percProdotti));
            this.services_percentage = String.valueOf(Math.round(percServizi));

            // feedbacks and ingoing_calls sit at the top level of json, not under "ads".
            JSONObject feedbacks = json.getJSONObject("feedbacks");
            feedback_total = feedbacks.getInt("total");
            feedback_negative = feedbacks.getInt("negative");
            feedback_positive = feedbacks.getInt("positive");
            ingoing_calls = json.getInt("ingoing_calls");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getTotal() {
        return total;
    }

    public int getActive() {
        return active;
    }

    public int getProducts_total() {
        return products_total;
    }

    public int getServices_total() {
        return services_total;
    }

    public int getFeedback_total() {
        return feedback_total;
    }

    public int getFeedback_positive() {
        return feedback_positive;
    }

    public int getFeedback_negative() {
        return feedback_negative;
    }

    public List<XTAd> getMost_viewed() {
        return most_viewed;
    }

    public String getProducts_percentage() {
        return products_percentage;
    }

    public String getServices_percentage() {
        return services_percentage;
    }

    public int getIngoing_calls() {
        return ingoing_calls;
    }

    /**
     * Lets a caller overwrite the call count parsed from JSON.
     */
    public void setIngoing_calls(int ingoing_calls) {
        this.ingoing_calls = ingoing_calls;
    }
}
