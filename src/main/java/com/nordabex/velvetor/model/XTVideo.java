/*
 * Models a video with an id, a source type, a source string and an insert date, read from and
 * written to JSON. The source type travels as a two-letter abbreviation that VideoSourceType maps
 * in both directions. The id also serves as a state marker. Every constructor starts it at -1,
 * fromJSON overwrites it with the id from the JSON, and setPendingVideo sets it to -2, which
 * isPendingUploadVideo checks. A pending video also keeps its XTVideoPendingUpload.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTVideo implements JSONable<XTVideo> {

    private long id;
    private VideoSourceType videoSourceType;
    private String source;
    private Date dateInsert;

    private XTVideoPendingUpload pendingUpload;

    /**
     * id is set to -1 first, so it keeps that value if fromJSON fails before it reads id.
     */
    public XTVideo(JSONObject obj) {
        id = -1;
        fromJSON(obj);
    }

    public XTVideo() {
        id = -1;
    }

    /**
     * Builds a local video with id -1 and the current time as its insert date.
     */
    public XTVideo(String videoSource, VideoSourceType videoSourceType) {
        this.id = -1;
        this.source = videoSource;
        this.videoSourceType = videoSourceType;
        this.dateInsert = new Date();
    }

    public void setSource(String source){
        this.source = source;
    }

    public void setSourceType(VideoSourceType sourceType){
        videoSourceType = sourceType;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try  {
            obj.put("id", id);
            // Writes the abbreviation, e.g. Youtube becomes "YT"; videoSourceType must be set, or
            // this throws NullPointerException.
            obj.put("source_type", videoSourceType.getSourceTypeString());
            obj.put("source", source);
            obj.put("date_insert", dateInsert);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJSON(JSONObject obj) {
        try  {
            id = obj.getLong("id");

            // Optional keys are guarded with isNull, so an absent or JSON-null value leaves the
            // field unchanged. An unknown abbreviation throws IllegalArgumentException, which the
            // JSONException handler does not catch.
            if (!obj.isNull("source_type")) {
                String strType = obj.getString("source_type");
                videoSourceType = VideoSourceType.getSourceTypeFromAbbreviation(strType);
            }

            if (!obj.isNull("source"))
                source = obj.getString("source");

            if (!obj.isNull("date_insert"))
                dateInsert = FormatUtils.getInstance().dateFromString(obj.getString("date_insert"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public long getId() {
        return id;
    }

    public VideoSourceType getVideoSourceType() {
        return videoSourceType;
    }

    public String getSource() {
        return source;
    }

    /**
     * Each constant has a numeric id and a two-letter abbreviation: 0 is CL, 1 is YT and 2 is VI.
     */
    public enum VideoSourceType{
        Cloudinary(0),
        Youtube(1),
        Vimeo(2);

        private int id;

        VideoSourceType(int val){id=val;}
        public int getType(){
            return id;
        }

        /**
         * Maps the numeric id back to its constant; values outside 0 to 2 throw
         * IllegalArgumentException.
         */
        public static VideoSourceType fromId(final int id) {
            switch (id) {
                case 0: return Cloudinary;
                case 1: return Youtube;
                case 2: return Vimeo;
                default: throw new IllegalArgumentException("Invalid SourceType status: " + id);
            }
        }

        /**
         * Switches on the stored id, so each of the three constants reaches its own case and the
         * default is never hit.
         */
        public String getSourceTypeString(){
            switch (id){
                case 0: return "CL";
                case 1: return "YT";
                case 2: return "VI";
                default: return "CL";
            }
        }

        /**
         * Matches exactly and is case-sensitive, so "yt" throws IllegalArgumentException.
         */
        public static VideoSourceType getSourceTypeFromAbbreviation(final String abbreviation){
            switch (abbreviation) {
                case "CL": return Cloudinary;
                case "YT": return Youtube;
                case "VI": return Vimeo;
                default: throw new IllegalArgumentException("Invalid SourceType abbreviation: " + abbreviation);
            }
        }
    }

    // an id of -2 marks a video that is still waiting to be uploaded
    public void setPendingVideo(XTVideoPendingUpload pendingUpload) {
        // Overwrites any id read from JSON, so after this call getId returns -2 and the earlier id
        // is lost.
        this.id = -2;
        this.pendingUpload = pendingUpload;
    }

    public boolean isPendingUploadVideo() {
        // -2 is the only value checked, so a new local video with id -1 is not pending.
        return id == -2;
    }

    public XTVideoPendingUpload getPendingUpload() {
        return pendingUpload;
    }
}
