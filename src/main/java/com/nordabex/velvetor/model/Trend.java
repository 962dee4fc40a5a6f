/*
 * Holds one dated integer sample, built either directly or from a JSON entry whose "date" is in
 * seconds since the epoch and whose "value" is an integer.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Trend implements JSONable<Trend> {

    public Date date;
    public int value;

    public Trend(JSONObject json) {
        super();
        fromJSON(json);
    }

    public Trend(Date date, int value) {
        super();
        this.date = date;
        this.value = value;
    }


    @Override
    public void fromJSON(JSONObject jt) {
        try {
            // Seconds are scaled to milliseconds for the Date constructor (1700000000 becomes
            // 1700000000000) and then passed through FormatUtils.getUTCDate.
            date = FormatUtils.getInstance().getUTCDate(new Date((jt.getLong("date")) * 1000));
            value = jt.getInt("value");
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or mistyped key aborts construction with IllegalArgumentException.
            throw new IllegalArgumentException("Invalid trend entry", e);
        }

    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
