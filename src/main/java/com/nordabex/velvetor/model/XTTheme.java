package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theme of a Gdo campaign. properties holds the theme sections read by GdoThemeManager. toJSON
 * writes the same keys fromJSON reads, because the campaign travels as a JSON string in intent
 * extras.
 */
public class XTTheme extends XTThemeAbstract implements JSONable<XTTheme> {

    public XTTheme(JSONObject jsonObject) {
        this.fromJSON(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("properties", properties);
            jsonObject.put("date_insert", FormatUtils.getInstance().stringFromDate(date_insert));
            jsonObject.put("date_update", FormatUtils.getInstance().stringFromDate(date_update));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        try {
            id = jsonObject.isNull("id") ? null : jsonObject.getLong("id");
            name = jsonObject.isNull("name") ? "" : jsonObject.getString("name");
            properties = jsonObject.isNull("properties") ? null : jsonObject.getJSONObject("properties");
            date_insert = jsonObject.isNull("date_insert") ? null : FormatUtils.getInstance().dateFromString(jsonObject.getString("date_insert"));
            date_update = jsonObject.isNull("date_update") ? null : FormatUtils.getInstance().dateFromString(jsonObject.getString("date_update"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
