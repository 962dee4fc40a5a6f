/*
 * Holds a banned user's id, username and optional avatar, filled either directly by the
 * three-argument constructor or by fromJSON reading a nested "bannedUser" object. toJSON writes
 * back only id and username, so the avatar does not round-trip through JSON.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BannedUser implements JSONable<BannedUser> {
    private long ID;
    private String username;
    private XTImageUrls avatar;

    public BannedUser(JSONObject json) {
        fromJSON(json);
    }

    public BannedUser(long ID, String username, XTImageUrls avatar) {
        this.ID = ID;
        this.username = username;
        this.avatar = avatar;
    }


    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", this.ID);
            data.put("username", this.username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void fromJSON(JSONObject json) {
        try {
            // The JSON constructor expects the user wrapped under "bannedUser", not at the top
            // level; a missing key throws and leaves the remaining fields at their defaults.
            JSONObject banned_user = json.getJSONObject("bannedUser");
            ID = banned_user.getLong("id");
            username = banned_user.getString("username");
            // isNull is true for both an absent and a null avatar, and either case leaves avatar
            // null.
            if (!banned_user.isNull("avatar")) {
                JSONObject avatarImgJson = banned_user.getJSONObject("avatar");
                avatar = new XTImageUrls(avatarImgJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getID() {
        return ID;
    }

    public String getUsername() {
        return username;
    }

    public XTImageUrls getAvatar() {
        return avatar;
    }
}
