/*
 * Reads a follow relation from the _links object of a response, keeping the followed and follower
 * users and their numeric ids. toJSON returns null, so this type is only read, never written.
 */
package com.nordabex.velvetor.model;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class XTFollowLinkWithUsers implements  JSONable<XTFollowLinkWithUsers> {

    public XTFollowLink      followedLink;
    public User              followed;
    public User              follower;
    public long              followedId;
    public long              followerId;

    public XTFollowLinkWithUsers(JSONObject json){
        fromJSON(json);
    }


    @Override
    public void fromJSON(JSONObject json) {
        try
        {
            JSONObject jsonLinks = json.getJSONObject("_links");
            JSONObject jsonFollowed  = jsonLinks.getJSONObject("followed");
            // A full User is built only when the link carries a non-null id.
            if (!jsonFollowed.isNull("id"))
                this.followed = new User(jsonFollowed);
            // The id comes from the last path segment of the href whether or not a User was built,
            // so an href ending in /42 gives 42. A non-numeric or missing segment throws
            // NumberFormatException, which this JSONException handler does not catch.
            this.followedId =  Long.parseLong(Uri.parse(jsonFollowed.getString("href")).getLastPathSegment());
            JSONObject jsonFollower  = jsonLinks.getJSONObject("follower");
            if (!jsonFollower.isNull("id"))
            this.follower = new User(jsonFollower);
            this.followerId =  Long.parseLong(Uri.parse(jsonFollower.getString("href")).getLastPathSegment());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
