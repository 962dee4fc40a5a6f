/*
 * Parses a follow relation between two users from JSON, keeping the insert and update dates, the
 * embedded followed and follower users when present, and fallback ids taken from the "_links"
 * hrefs. getFollowedId and getFollowerId prefer the embedded User's id and fall back to the
 * href-derived id, so callers get an id even when the payload carries only links.
 */
package com.nordabex.velvetor.model;

import android.net.Uri;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowLink implements JSONable<FollowLink> {
    private long ID;
    public Date dateInsert;
    public Date dateUpdate;

    public User followed;
    // ID taken from the "_links" href, used when no followed user is present
    private long followedID;

    public User follower;
    // ID taken from the "_links" href, used when no follower user is present
    private long followerID;

    public FollowLink(JSONObject json) {
        fromJSON(json);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json) {
        FormatUtils fu = FormatUtils.getInstance();
        try {

            // "id" and "_links" are required; a JSONException here or later stops parsing and
            // leaves the remaining fields at their defaults.
            ID = json.getLong("id");
            dateInsert = fu.dateFromString(json.optString("date_insert"));
            dateUpdate = fu.dateFromString(json.optString("date_update"));

            JSONObject objFollowed = json.optJSONObject("followed");
            if (objFollowed != null) {
                followed = new User(objFollowed);
            }
            JSONObject objFollower = json.optJSONObject("follower");
            if (objFollower != null) {
                follower = new User(objFollower);
            }

            JSONObject objLinks = json.getJSONObject("_links");
            JSONObject objLinkFollowed = objLinks.optJSONObject("followed");
            if (objLinkFollowed != null) {
                // Takes the last path segment of the href as the id, e.g. a href ending in
                // "/users/42" gives 42; a non-numeric segment throws NumberFormatException, which
                // propagates past the JSONException catch.
                String id = Uri.parse(objLinkFollowed.getString("href")).getLastPathSegment();
                followedID = Long.parseLong(id);
            }
            JSONObject objLinkFollower = objLinks.optJSONObject("follower");
            if (objLinkFollower != null) {
                String id = Uri.parse(objLinkFollower.getString("href")).getLastPathSegment();
                followerID = Long.parseLong(id);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return ID;
    }


    public long getFollowedId() {
        // Returns 0 when there was neither an embedded user nor a matching link.
        return followed != null ? followed.getIdLong() : followedID;
    }

    public long getFollowerId() {
        return follower != null ? follower.getIdLong() : followerID;
    }

}
