/*
 * Holds image URLs keyed by Size, read from server JSON or a Parcel. Only DEFAULT, THUMB and
 * MEDIUM are ever filled, parcelled or written, so getImageUrl returns null for SMALL and LARGE.
 * toJSON writes the flat shape that fromJSON accepts, so its output can be parsed back.
 */
package com.nordabex.velvetor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class XTImageUrls implements JSONable<XTImageUrls>, Parcelable {
	
	public enum Size { DEFAULT, THUMB, SMALL, MEDIUM, LARGE };
	private final HashMap<Size, String> images = new HashMap<Size, String>(5);

    /**
     * Writes the three sizes in the order DEFAULT, THUMB, MEDIUM, which the Parcel constructor
     * reads back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.images.get(Size.DEFAULT));
        dest.writeString(this.images.get(Size.THUMB));
        dest.writeString(this.images.get(Size.MEDIUM));
    }

    public XTImageUrls(JSONObject json) {
        fromJSON(json);
    }

    protected XTImageUrls(Parcel in) {
        this.images.put(Size.DEFAULT,in.readString());
        this.images.put(Size.THUMB,in.readString());
        this.images.put(Size.MEDIUM,in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XTImageUrls> CREATOR = new Creator<XTImageUrls>() {
        @Override
        public XTImageUrls createFromParcel(Parcel in) {
            return new XTImageUrls(in);
        }

        @Override
        public XTImageUrls[] newArray(int size) {
            return new XTImageUrls[size];
        }
    };

    @Override
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();

        try {
            JSONObject self = new JSONObject();
            // org.json's put with a null value removes the key, so a missing URL yields an empty
            // object such as "default": {}.
            self.put("href", this.images.get(Size.DEFAULT));

            ret.put("default", self);

            JSONObject thumbnail = new JSONObject();
            thumbnail.put("href", this.images.get(Size.THUMB));

            ret.put("thumb", thumbnail);

            JSONObject medium = new JSONObject();
            medium.put("href", this.images.get(Size.MEDIUM));

            ret.put("medium", medium);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

	@Override
	public void fromJSON(JSONObject json) {
		try {

            // Accepts both a wrapper {"src": {...}} and the flat form with default, thumb and
            // medium at the top level. Output from toJSON has no src, so it passes straight
            // through.
            if(!json.isNull("src"))
                json = json.getJSONObject("src");

            // Each size needs an object with an href, and a failure stops parsing there while
            // keeping sizes already read. For example, a missing thumb leaves THUMB and MEDIUM
            // unset.
            JSONObject jsonImage = json.getJSONObject("default");

            this.images.put(Size.DEFAULT, jsonImage.getString("href"));

            jsonImage = json.getJSONObject("thumb");

            this.images.put(Size.THUMB, jsonImage.getString("href"));

            jsonImage = json.getJSONObject("medium");

            this.images.put(Size.MEDIUM, jsonImage.getString("href"));

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getImageUrl(Size imageSize) {
		return this.images.get(imageSize);
	}
	
}
