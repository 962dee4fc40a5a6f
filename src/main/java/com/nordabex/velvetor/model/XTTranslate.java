/*
 * Reads lang and description from JSON with optString, so missing keys never throw; toJSON returns
 * null.
 */
package com.nordabex.velvetor.model;

import org.json.JSONObject;

public class XTTranslate implements JSONable<XTTranslate> {

    private String lang;
    private String description;

    public XTTranslate(JSONObject obj) {
        fromJSON(obj);
    }

    @Override
    public void fromJSON(JSONObject obj) {
        // optString returns an empty string for a missing key, so neither field ends up null.
        lang = obj.optString("lang");
        description = obj.optString("description");
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    public String getLang() {
        return lang;
    }

    public String getDescription() {
        return description;
    }
}
