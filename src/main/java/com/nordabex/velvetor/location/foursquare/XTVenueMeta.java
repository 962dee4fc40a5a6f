/*
 * Holds the status code and request id from the reply's meta block; each is null when its key is
 * missing or JSON null.
 */
package com.nordabex.velvetor.location.foursquare;

import com.nordabex.velvetor.model.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the raw JSONable type, unlike the other parsed classes, which pass themselves as the
 * type argument.
 */
public class XTVenueMeta implements JSONable {

    private Long code;
    private String requestId;

    public XTVenueMeta(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        try {
            code = !jsonObject.isNull("code") ? jsonObject.getLong("code") : null;
            requestId = !jsonObject.isNull("requestId") ? jsonObject.getString("requestId") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Long getCode() {
        return code;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
