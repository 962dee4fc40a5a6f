/*
 * Converts a point of sale between JSON and the fields of PDVAbstract, with coordinates under
 * "lat" and "lng", an optional image set and the owning company as a nested GdoBigPlayer. Missing
 * strings become "", while missing numbers and nested objects become null.
 */
package com.nordabex.velvetor.big_player.model;

import com.nordabex.velvetor.model.JSONable;
import com.nordabex.velvetor.model.XTImageUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class PDV extends PDVAbstract implements JSONable<PDV> {

    public PDV(JSONObject jsonObject) {
        this.fromJSON(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            // A null latitude, longitude, image or company is put as null, which removes the key,
            // so fromJSON later reads it back as null.
            jsonObject.put("lat", latitude);
            jsonObject.put("lng", longitude);
            jsonObject.put("address", address);
            // The XTImageUrls toJSON() output is put here, not the object itself.
            jsonObject.put("image_url", imageUrl == null ? null : imageUrl.toJSON());
            jsonObject.put("action_url", actionUrl);
            jsonObject.put("big_player", bigPlayer == null ? null : bigPlayer.toJSON());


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
            latitude = (jsonObject.isNull("lat")) ? null : jsonObject.getDouble("lat");
            longitude = (jsonObject.isNull("lng")) ? null : jsonObject.getDouble("lng");
            address = (jsonObject.isNull("address")) ? "" : jsonObject.getString("address");
            // The image set is not guarded separately here: a JSONException while reading it
            // leaves action_url and big_player unassigned.
            imageUrl = (jsonObject.isNull("image_url")) ? null : new XTImageUrls(jsonObject.getJSONObject("image_url"));
            actionUrl = (jsonObject.isNull("action_url")) ? "" : jsonObject.getString("action_url");
            bigPlayer = (jsonObject.isNull("big_player")) ? null : new GdoBigPlayer(jsonObject.getJSONObject("big_player"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
