/*
 * Parses an option with a code and a description from JSON and exposes it through PickerInterface,
 * with the code as the id and the description as the displayed value.
 */
package com.nordabex.velvetor.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class XTReportReason implements JSONable<XTReportReason>, PickerInterface {

    public String description;
    public String code;

    public XTReportReason(JSONObject obj) {
        fromJSON(obj);
    }

    @Override
    public String getId() {
        return code;
    }

    @Override
    public String getValue() {
        return description;
    }

    @Override
    public void fromJSON(JSONObject obj) {
        try  {
            description = obj.getString("description");
            code = obj.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
            // Logs the whole source object under the tag ReportReason, so the payload that failed
            // to parse can be inspected.
            Log.i("ReportReason", "json:\n" + obj.toString());
        }

    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    /**
     * Returns the same value as getId.
     */
    public String getKey(){
        return code;
    }

}
