/*
 * Parses a promotion with its type, texts, notes and optional thumbnail and full-size images from
 * JSON.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion element record
 */
public class Promotion implements JSONable<Promotion> {
    private long ID;
    public String title;
    public String type;
    public String shortDescription;
    public String longDescription;
    public String notes;
    public XTImageUrls thumb;
    public XTImageUrls fullImage;

    public Promotion(JSONObject json) {
        fromJSON(json);
    }

    public long getId() {
        return ID;
    }

    @Override
    public void fromJSON(JSONObject json) {

        try {
            // id, type, title, both descriptions and notes are required; a missing one throws and
            // leaves it and the fields after it unset.
            ID = json.getLong("id");
            // A null or absent image key yields null instead of an image object.
            thumb = json.isNull("thumb_image") ? null : new XTImageUrls(json.getJSONObject("thumb_image"));
            fullImage = json.isNull("full_image") ? null : new XTImageUrls(json.getJSONObject("full_image"));
            type = json.getString("type");
            title = json.getString("title");
            shortDescription = json.getString("description_short");
            longDescription = json.getString("description_long");
            notes = json.getString("notes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
