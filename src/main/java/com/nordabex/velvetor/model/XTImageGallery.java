/*
 * Represents one gallery image that comes from a local Uri not yet uploaded, from server JSON, or
 * from the main image URLs. The sentinel ids LOCAL_ID (-1) and MAIN_ID (-2) mark the first and
 * last origins and are what isLocal and isMain test, while state tracks upload progress. The
 * parcel methods carry all five fields in the same order, turning the date and state into strings.
 */
package com.nordabex.velvetor.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTImageGallery implements JSONable<XTImageGallery>, Parcelable

{
    public XTImageUrls XTImageUrls;
    public Uri path;
    public Date dateInsert;
    public State state;
    private long ID;
    public  static final int LOCAL_ID =-1;
    public static final int MAIN_ID = -2;

    public enum State {NONE, UPLOADING, UPLOADED, DELETED}


    public XTImageGallery(Uri path) {
        this.path = path;
        this.ID = LOCAL_ID;
        this.state = State.NONE;
    }

    public XTImageGallery(JSONObject json) {
        fromJSON(json);
        // State becomes UPLOADED after parsing even when fromJSON stopped early on a
        // JSONException.
        this.state = State.UPLOADED;
    }

    public XTImageGallery(XTImageUrls mainImage) {
        this.ID = MAIN_ID;
        this.XTImageUrls = mainImage;
        this.state = State.UPLOADED;
    }

    protected XTImageGallery(Parcel in) {
        this.ID = in.readLong();
        this.XTImageUrls = in.readParcelable(XTImageUrls.class.getClassLoader());
        this.path = in.readParcelable(Uri.class.getClassLoader());
        String dateInsertText = in.readString();
        this.dateInsert = FormatUtils.getInstance().dateFromString(dateInsertText);
        String enumText = in.readString();
        // A null state is written as a null string and restored as null. Any other text must be an
        // exact State name, or valueOf throws IllegalArgumentException.
        this.state = enumText == null ? null : State.valueOf(enumText);
    }

    @Override
    public void fromJSON(JSONObject json) {
        FormatUtils formatUtils = FormatUtils.getInstance();
        JSONObject image;
        try {
            this.ID = json.getLong("id");
            this.dateInsert = formatUtils.dateFromString(json.optString("date_insert"));
            image = json.getJSONObject("image");
            this.XTImageUrls = new XTImageUrls(image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
        dest.writeParcelable(this.XTImageUrls, flags);
        dest.writeParcelable(this.path, flags);
        dest.writeString(FormatUtils.getInstance().stringFromDate(this.dateInsert));
        dest.writeString(this.state == null ? null : this.state.name());
    }

    public static final Creator<XTImageGallery> CREATOR = new Creator<XTImageGallery>() {
        @Override
        public XTImageGallery createFromParcel(Parcel in) {
            return new XTImageGallery(in);
        }

        @Override
        public XTImageGallery[] newArray(int size) {
            return new XTImageGallery[size];
        }
    };

    /**
     * Returns a boxed Long, so comparing it with another Long needs equals rather than ==.
     */
    public Long getId(){
        return ID;
    }

    public boolean isLocal(){
        return (ID == LOCAL_ID);
    }

    public boolean isMain(){
        return (ID == MAIN_ID);
    }
}
