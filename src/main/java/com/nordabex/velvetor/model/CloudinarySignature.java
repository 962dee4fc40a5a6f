/*
 * Wraps the upload signature data returned by a server. fromJSON copies three string fields, and
 * the start timestamp is not read from JSON but set separately by the caller through
 * setStartTimestamp.
 */
package com.nordabex.velvetor.model;

import org.json.JSONObject;

public class CloudinarySignature implements JSONable {
    private long startTimestamp;
    private String signature;
    private String notificationUrl;
    private String videoPendingUploadUUID;

    public CloudinarySignature(JSONObject json) {
        fromJSON(json);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // optString returns an empty string for a missing key, so these fields are empty rather
        // than null when absent.
        this.signature = json.optString("signature");
        this.videoPendingUploadUUID = json.optString("video_pending_upload_uuid");
        this.notificationUrl = json.optString("notification_url");
    }


    /**
     * The Long argument is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getSignature() {
        return signature;
    }

    public String getVideoPendingUploadUUID() {
        return videoPendingUploadUUID;
    }

    public String getNotificationUrl() {
        return notificationUrl;
    }

    /**
     * Returns 0 until setStartTimestamp is called, since the primitive field defaults to zero.
     */
    public Long getStartTimestamp() {
        return startTimestamp;
    }
}
