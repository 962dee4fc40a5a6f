/*
 * Converts a campaign between JSON and the fields of GdoCampaignAbstract, nesting GdoBigPlayer,
 * XTTheme and two XTImageUrls objects that are built from their own JSON. The constructor taking
 * JSON fills the fields through fromJSON; the empty one leaves them null. getLogoKey turns the
 * thumbnail URL of image_url into a cache key, which GdoActivity uses to drop the cached bitmap
 * when it is destroyed.
 */
package com.nordabex.velvetor.big_player.model;

import com.nordabex.velvetor.model.JSONable;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.XTTheme;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class GdoCampaign extends GdoCampaignAbstract implements JSONable<GdoCampaign> {

    public GdoCampaign(JSONObject jsonObject) {
        this.fromJSON(jsonObject);
    }

    public GdoCampaign() {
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
            // logoUrl is written under "company_logo_url", the same key fromJSON reads it back
            // from.
            if (logoUrl != null)
                jsonObject.put("company_logo_url", logoUrl.toJSON());
            if (theme != null)
                jsonObject.put("theme", theme.toJSON());
            if (bigPlayer != null)
                jsonObject.put("big_player", bigPlayer.toJSON());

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
            if (!jsonObject.isNull("image_url")) {
                // Any failure while building an image set is swallowed, so the field stays null
                // and parsing goes on with the remaining keys.
                try {
                    JSONObject jsonImageObject = jsonObject.getJSONObject("image_url");
                    this.image_url = new XTImageUrls(jsonImageObject);
                } catch (Exception e) {
                }

            }

            if (!jsonObject.isNull("company_logo_url")) {
                try {
                    JSONObject jsonLogoObject = jsonObject.getJSONObject("company_logo_url");
                    logoUrl = new XTImageUrls(jsonLogoObject);

                } catch (Exception e) {
                }

            }

            // Unlike the images, big_player and theme are not guarded separately: a JSONException
            // while reading big_player skips theme and is only printed.
            this.bigPlayer = jsonObject.isNull("big_player") ? null : new GdoBigPlayer(jsonObject.getJSONObject("big_player"));
            this.theme = jsonObject.isNull("theme") ? null : new XTTheme(jsonObject.getJSONObject("theme"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLogoKey() {
        if (image_url == null)
            return null;

        URI uri = URI.create(image_url.getImageUrl(XTImageUrls.Size.THUMB));
        String path = uri.getPath();

        int dot = path.lastIndexOf(".");
        return dot < 0 ? path : path.substring(0, dot);
    }
}
