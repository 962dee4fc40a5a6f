/*
 * Represents an item category that can be parsed from and written to JSON. It is shown in pickers
 * through getId and getValue, and passed between Android components as a Parcelable. The JSON and
 * parcel forms carry the same four fields: id, name, description and type.
 */
package com.nordabex.velvetor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class XTCategory implements JSONable<XTCategory>, PickerInterface,  Parcelable {

    private long ID;

    public String name;

    public String desc;

    public int type;


    public XTCategory (JSONObject payload) {
        this.fromJSON(payload);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one place without the other corrupts every value after it.
     */
    protected XTCategory(Parcel in) {
        ID = in.readLong();
        name = in.readString();
        desc = in.readString();
        type = in.readInt();
    }


    @Override
    public JSONObject toJSON() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", this.ID);
            payload.put("name", this.name);
            payload.put("description", this.desc);
            payload.put("type", this.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }

    @Override
    public void fromJSON(JSONObject payload) {
        // id, name and description are optional and default to 0 or ""; only type is required, and
        // a missing type is logged and left at 0.
        try {
            this.ID = payload.optLong("id");
            this.name = payload.optString("name");
            this.desc = payload.optString("description");
            this.type = payload.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // PICKER INTERFACE

    public String getId() {
        // The picker contract uses string ids, so the numeric id is converted, e.g. 12 becomes
        // "12".
        return String.valueOf(this.ID);
    }


    public String getValue(){
        return  this.name;
    }

    /**
     * Android uses this to rebuild categories from a Parcel, either singly or as arrays.
     */
    public static final Creator<XTCategory> CREATOR = new Creator<XTCategory>() {
        @Override
        public XTCategory createFromParcel(Parcel in) {
            return new XTCategory(in);
        }

        @Override
        public XTCategory[] newArray(int size) {
            return new XTCategory[size];
        }
    };

    /**
     * No file descriptors are written into the parcel, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(ID);
        parcel.writeString(name);
        parcel.writeString(desc);
        parcel.writeInt(type);
    }
}
