package com.nordabex.velvetor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticTrends implements JSONable<StatisticTrends> {
    /**
     * The field initializer runs before the constructor body, so the list exists when fromJSON is
     * called. fromJSON appends, so repeated calls accumulate trends.
     */
    private List<Trend> trends = new ArrayList<>();

    public StatisticTrends(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json) {
        try {
            JSONArray jsonArrayData = json.getJSONArray("data");
            // A missing or non-array "data" throws and leaves trends empty. An element that is not
            // a valid trend object stops the loop but keeps the trends added before it.
            if (jsonArrayData != null && jsonArrayData.length() > 0) {
                for (int i = 0; i < jsonArrayData.length(); i++) {
                    JSONObject object = jsonArrayData.getJSONObject(i);
                    trends.add(new Trend(object));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }


    }

    public List<Trend> getTrends() {
        return trends;
    }
}
