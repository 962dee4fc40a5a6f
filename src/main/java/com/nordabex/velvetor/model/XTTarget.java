/*
 * Parses a goal set from JSON: a code, name, description, an achieved flag and a list of XTBadge
 * entries built from the goals array. toJSON returns null, and only the goals list is exposed
 * through a getter.
 */
package com.nordabex.velvetor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XTTarget implements JSONable<XTTarget> {

    long code;
    String name;
    String description;
    boolean achieved;
    List<XTBadge> goals;

    public XTTarget(JSONObject obj) {
        fromJSON(obj);
    }

    @Override
    public void fromJSON(JSONObject obj) {
        try {
            code = obj.getLong("code");
            name = obj.getString("name");
            description = obj.getString("description");
            achieved = obj.getBoolean("achieved");
            // A fresh list replaces any earlier one. If goals is missing, the loop condition
            // throws JSONException and the list stays empty.
            goals = new ArrayList<XTBadge>();
            for (int i = 0; i < obj.getJSONArray("goals").length(); i++) {
                goals.add(new XTBadge(obj.getJSONArray("goals").getJSONObject(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    public List<XTBadge> getGoals() {
        return goals;
    }
}
