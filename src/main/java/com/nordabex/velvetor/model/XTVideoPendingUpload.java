package com.nordabex.velvetor.model;

import org.json.JSONObject;

/**
 * A video of an ad whose upload has not finished yet, as listed in the ad's
 * "video_pending_uploads" (keys as in the upload-completed push). rif_ad and the uuid together key the local copy of the video kept by
 * XTVideoManager until the upload-completed push arrives.
 */
public class XTVideoPendingUpload {

    private long rifAd;
    private String pendingUploadUUID;

    public XTVideoPendingUpload(JSONObject json) {
        rifAd = json.optLong("rif_ad");
        pendingUploadUUID = json.isNull("video_pending_upload_uuid") ? null : json.optString("video_pending_upload_uuid");
    }

    public long getRifAd() {
        return rifAd;
    }

    public String getPendingUploadUUID() {
        return pendingUploadUUID;
    }
}
