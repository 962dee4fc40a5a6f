/*
 * Describes a geographic area with credits, coordinates, item counts and a products showcase,
 * created directly, as the default area, from server JSON or from a Parcel. fromJSON fills only
 * id, description, credits, coordinates and the showcase. The parcel methods carry id,
 * description, credits, coordinates and the three item counts. Fields outside the set a path
 * handles keep Java defaults, so productsGeoArea, selected and minDateExpiry are null or false
 * after a parcel round trip.
 */
package com.nordabex.velvetor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTGeoarea  implements JSONable<XTGeoarea> , Parcelable  {
    public  long ID;
    public static final int GEO_AREA_DEFAULT= -1;
    public  String desc;
    public  int credits;

    public int maxItems;
    public int available;
    public int used;
    public boolean selected;

    public Double latitude;
    public Double longitude;
    public XTProductsGeoArea productsGeoArea;

    public Date minDateExpiry;


    public XTGeoarea (long ID, String desc, int credits, double lat,double lon,XTProductsGeoArea productsGeoArea, boolean selected,int maxItems,int available,int used,Date minDateExpiry ) {
        this.ID = ID;
        this.desc = desc;
        this.credits = credits;
        this.latitude = lat;
        this.longitude = lon;
        this.productsGeoArea = productsGeoArea;
        this.selected = selected;
        this.maxItems = maxItems;
        this.available = available;
        this.used = used;
        this.minDateExpiry = minDateExpiry;
    }

    /**
     * The default area uses GEO_AREA_DEFAULT (-1) as its id and a localized description, and
     * latitude and longitude stay null.
     */
    public XTGeoarea () {
        this.ID = GEO_AREA_DEFAULT;
        this.desc =  VelveTorApplication.getAppContext().getResources().getString(R.string.most_interesting_ads);
    }

    public XTGeoarea(final JSONObject json){
        fromJSON(json);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each coordinate is preceded by a presence
     * byte, with 0 meaning null, so reordering either side corrupts every later field.
     */
    protected XTGeoarea(Parcel in) {
        this.ID = in.readLong();
        this.desc = in.readString();
        this.credits = in.readInt();
        if (in.readByte() == 0) {
            this.latitude = null;
        } else {
            this.latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.longitude = null;
        } else {
            this.longitude = in.readDouble();
        }
        this.maxItems = in.readInt();
        this.available = in.readInt();
        this.used = in.readInt();
    }

    public static final Creator<XTGeoarea> CREATOR = new Creator<XTGeoarea>() {
        @Override
        public XTGeoarea createFromParcel(Parcel in) {
            return new XTGeoarea(in);
        }

        @Override
        public XTGeoarea[] newArray(int size) {
            return new XTGeoarea[size];
        }
    };

    public long getId() {
        return ID;
    }

    @Override
    public void fromJSON(JSONObject json)
    {
        try
        {
            this.ID= json.getLong("id");
            this.desc = json.getString("description");
            this.credits=  json.getInt("credits");
            // optDouble yields NaN, not null, when lat or lng is missing, so such a coordinate is
            // later parcelled with presence byte 1 and the value NaN.
            this.latitude=   json.optDouble("lat");
            this.longitude=   json.optDouble("lng");
            // products_showcase is required; if it is missing, the JSONException is printed and
            // productsGeoArea stays null while the earlier fields are already set.
            this.productsGeoArea = new XTProductsGeoArea(json.getJSONObject("products_showcase"));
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.ID);
        dest.writeString(this.desc);
        dest.writeInt(this.credits);
        if (this.latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.latitude);
        }
        if (this.longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.longitude);
        }
        dest.writeInt(this.maxItems);
        dest.writeInt(this.available);
        dest.writeInt(this.used);
    }
}
