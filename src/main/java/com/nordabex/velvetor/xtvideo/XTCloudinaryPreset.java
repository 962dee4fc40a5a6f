/*
 * Chooses the upload preset from a video's shape, with square videos counted as horizontal.
 */
package com.nordabex.velvetor.xtvideo;

public enum XTCloudinaryPreset {

    video_upload_v, video_upload_h;

    public static XTCloudinaryPreset presetForVideo(long width, long heigth){
        return width >= heigth ? video_upload_h : video_upload_v;
    }
}
