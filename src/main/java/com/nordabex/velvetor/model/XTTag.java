/*
 * Models a tag with an id, a text value, a usage count, a pending action and a self link. The tag
 * is read from JSON and passed between Android components as a Parcelable. fromJSON takes the link
 * from _links.self.href, while toJSON writes id, value, count and the action's numeric id but not
 * the link.
 */
package com.nordabex.velvetor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class XTTag implements JSONable<XTTag>, Parcelable {

    public long id;
    public String value;
    public int count;
    public TagAction action;
    public String url;

    public XTTag(JSONObject obj) {
        fromJSON(obj);
    }

    /**
     * Only value is set: id and count are 0, and action and url are null.
     */
    public XTTag(String value) {
        this.value = value;
    }

    /**
     * The numeric ids are 0 for insert, 1 for remove and -1 for already present.
     */
    public enum TagAction {
        TO_INSERT(0),
        TO_REMOVE(1),
        PRESENT(-1);

        private int id;

        TagAction(int value) {
            id = value;
        }

        /**
         * Any id other than 0 or 1 maps to PRESENT, so both 7 and -1 give PRESENT.
         */
        public static TagAction fromId(int id) {
            switch (id) {
                case 0:
                    return TO_INSERT;
                case 1:
                    return TO_REMOVE;
                case -1:
                default:
                    return PRESENT;
            }
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try  {
            obj.put("id", id);
            obj.put("value", value);
            obj.put("count", count);
            obj.put("action", action.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJSON(JSONObject obj) {
        try  {
            id = obj.getLong("id");
            value = obj.getString("value");
            // optInt gives 0 for a missing key, so a tag without an action becomes TO_INSERT, not
            // PRESENT.
            count = obj.optInt("count");
            action = TagAction.fromId(obj.optInt("action"));
            // Requires the nested _links.self.href path. If the path is absent, the JSONException
            // is caught after the other fields were set, leaving only url null.
            url = obj.getJSONObject("_links").getJSONObject("self").getString("href");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        // Used as the display text, so a tag built without a value shows as null.
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, value, count, action, url. The Parcel constructor must read in the
        // same order.
        dest.writeLong(this.id);
        dest.writeString(this.value);
        dest.writeInt(this.count);
        // The enum is written as a Serializable and cast back to TagAction in the Parcel
        // constructor.
        dest.writeSerializable(this.action);
        dest.writeString(this.url);
    }

    protected XTTag(Parcel in) {
        this.id = in.readLong();
        this.value = in.readString();
        this.count = in.readInt();
        this.action = (TagAction) in.readSerializable();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<XTTag> CREATOR = new Parcelable.Creator<XTTag>() {
        @Override
        public XTTag createFromParcel(Parcel source) {
            return new XTTag(source);
        }

        @Override
        public XTTag[] newArray(int size) {
            return new XTTag[size];
        }
    };
}
