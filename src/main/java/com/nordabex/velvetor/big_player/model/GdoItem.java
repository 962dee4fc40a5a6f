/*
 * Converts a promoted product between JSON and the fields of GdoItemAbstract, nesting the company
 * (GdoBigPlayer) and the campaign it came from (GdoCampaign) by delegating to their own JSON
 * constructors. Strings missing from the input become "", while the id, prices, discount, currency
 * and nested objects become null. toJSON writes scalar values directly and adds nested objects and
 * currency only when they are set.
 */
package com.nordabex.velvetor.big_player.model;

import com.nordabex.velvetor.model.JSONable;
import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.model.XTImageUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class GdoItem extends GdoItemAbstract implements JSONable<GdoItem> {

    public GdoItem() {
    }

    public GdoItem(JSONObject jsonObject) {
        this.fromJSON(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            if (image_url != null)
                jsonObject.put("image_url", image_url.toJSON());
            jsonObject.put("action_url", action_url);
            if (big_player != null)
                jsonObject.put("big_player", big_player.toJSON());
            if (source_campaign != null)
                jsonObject.put("source_campaign", source_campaign.toJSON());
            // A null Double or Integer resolves to put(String, Object), which removes the key in
            // org.json, so an unset price, full_price or discount is simply absent from the output
            // and reads back as null.
            jsonObject.put("price", price);
            if (currency != null)
                jsonObject.put("currency", currency.toString());

            jsonObject.put("full_price", full_price);
            jsonObject.put("discount", discount);
            if (currency != null)
                jsonObject.put("currency", currency.getValue());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {

        try {

            id = (jsonObject.isNull("id")) ? null : jsonObject.getLong("id");
            name = (jsonObject.isNull("name")) ? "" : jsonObject.getString("name");
            description = (jsonObject.isNull("description")) ? "" : jsonObject.getString("description");
            action_url = (jsonObject.isNull("action_url")) ? "" : jsonObject.getString("action_url");
            // A malformed image object is swallowed here, so the rest of the item still parses
            // with image_url left null.
            if (!jsonObject.isNull("image_url")) {
                try {
                    JSONObject jsonImageObject = jsonObject.getJSONObject("image_url");
                    image_url = new XTImageUrls(jsonImageObject);
                } catch (Exception e) {
                }

            }

            // currency is parsed before the nested objects and the numbers, so a JSONException
            // from any line from here on leaves the lines after it unassigned.
            currency = jsonObject.isNull("currency") ? null : XTCurrency.valueOf(jsonObject.getString("currency"));
            big_player = jsonObject.isNull("big_player") ? null : new GdoBigPlayer(jsonObject.getJSONObject("big_player"));
            source_campaign = jsonObject.isNull("source_campaign") ? null : new GdoCampaign(jsonObject.getJSONObject("source_campaign"));

            price = jsonObject.isNull("price") ? null : jsonObject.getDouble("price");
            full_price = jsonObject.isNull("full_price") ? null : jsonObject.getDouble("full_price");
            // discount is read as a whole number (the percentage), while price and full_price are
            // read as doubles.
            discount = (jsonObject.isNull("discount")) ? null : jsonObject.getInt("discount");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
