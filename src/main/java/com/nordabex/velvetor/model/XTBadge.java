/*
 * Builds an achievement badge from a JSON payload, then picks its drawable from the numeric code
 * once parsing is done.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class XTBadge implements JSONable<XTBadge> {

    public int code;

    public String title;

    public String desc;

    public boolean completed;

    public int resourceId;

    public XTBadge (JSONObject payload) {
        this.fromJSON(payload);

        // ResourceId from Code
        switch (this.code) {
            // Codes outside this list, including a 0 left by a failed parse, keep resourceId at
            // its default of 0.
            case 100: this.resourceId = R.drawable.badge_email;
            break;
            case 101: this.resourceId = R.drawable.badge_follow;
            break;
            case 102: this.resourceId = R.drawable.badge_10_follower;
            break;
            case 103: this.resourceId = R.drawable.badge_feedback_receive;
            break;
            case 104: this.resourceId = R.drawable.badge_feedback_release;
            break;
            case 200: this.resourceId = R.drawable.badge_first_ad;
            break;
        }
    }

    @Override
    public JSONObject toJSON() {
        // NOT NECESSARY
        return null;
    }

    @Override
    public void fromJSON(JSONObject payload) {
        // code, name and achieved are required and read with throwing getters; a missing one is
        // logged and stops the read, leaving later fields at their defaults. description uses
        // optString, so a missing one becomes "".
        try {
            this.code = payload.getInt("code");
            this.title = payload.getString("name");
            this.desc = payload.optString("description");
            this.completed = payload.getBoolean("achieved");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
