/*
 * Parses the href URLs under default, thumb and medium into plain string fields. Unlike
 * XTImageUrls it does not unwrap a src object, and toJSON returns null.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class XTImageUrlsTest implements JSONable<XTImageUrlsTest> {

    private final String HREF = "href";

    public String defaultUrl;
    public String thumbUrl;
    public String mediumUrl;


    public XTImageUrlsTest(JSONObject jsonObject){
        fromJSON(jsonObject);

    }

    @Override
    public void fromJSON(JSONObject json) {
        // Parsing stops at the first missing key or href, so later URLs stay null while earlier
        // ones are kept.
        try {
            JSONObject jsonDefault = json.getJSONObject("default");
            this.defaultUrl = jsonDefault.getString(HREF);
            JSONObject jsonThumb = json.getJSONObject("thumb");
            this.thumbUrl = jsonThumb.getString(HREF);
            JSONObject jsonMedium = json.getJSONObject("medium");
            this.mediumUrl = jsonMedium.getString(HREF);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getMediumUrl(){
        return mediumUrl;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
