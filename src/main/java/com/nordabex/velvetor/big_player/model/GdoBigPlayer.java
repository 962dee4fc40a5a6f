/*
 * Maps a company profile between a JSON object and the public fields inherited from
 * GdoBigPlayerAbstract, so it can be nested inside campaigns, items and points of sale. The JSON
 * keys match the field names except that email is stored under "e_mail" and actionUrl under
 * "action_url". fromJSON turns missing or null string keys into "" and a missing id into null, so
 * a null string field sent through toJSON and back returns as an empty string.
 */
package com.nordabex.velvetor.big_player.model;

import com.nordabex.velvetor.model.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class GdoBigPlayer extends GdoBigPlayerAbstract implements JSONable<GdoBigPlayer> {


    public GdoBigPlayer(JSONObject jsonObject) {
        this.fromJSON(jsonObject);
    }


    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("id", id);
            jsonObject.put("company_name", company_name);
            jsonObject.put("description", description);
            jsonObject.put("website", website);
            jsonObject.put("facebook", facebook);
            jsonObject.put("twitter", twitter);
            jsonObject.put("instagram", instagram);
            jsonObject.put("youtube", youtube);
            jsonObject.put("e_mail", email);
            jsonObject.put("action_url", actionUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {

        try {

            // Assignments run in order inside one try, so a JSONException (for example an id that
            // is not a number) leaves this and every later field unassigned and only prints the
            // trace.
            id = (jsonObject.isNull("id")) ? null : jsonObject.getLong("id");
            company_name = (jsonObject.isNull("company_name")) ? "" : jsonObject.getString("company_name");
            description = (jsonObject.isNull("description")) ? "" : jsonObject.getString("description");
            website = (jsonObject.isNull("website")) ? "" : jsonObject.getString("website");
            facebook = (jsonObject.isNull("facebook")) ? "" : jsonObject.getString("facebook");
            twitter = (jsonObject.isNull("twitter")) ? "" : jsonObject.getString("twitter");
            instagram = (jsonObject.isNull("instagram")) ? "" : jsonObject.getString("instagram");
            youtube = (jsonObject.isNull("youtube")) ? "" : jsonObject.getString("youtube");
            email = (jsonObject.isNull("e_mail")) ? "" : jsonObject.getString("e_mail");
            actionUrl = (jsonObject.isNull("action_url")) ? "" : jsonObject.getString("action_url");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
