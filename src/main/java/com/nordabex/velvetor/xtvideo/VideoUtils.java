/*
 * Static helpers for local video files. They read the size and duration through
 * MediaMetadataRetriever, resolve a content uri to a file path, register new files with the media
 * scanner and wrap a uri as an XTVideo. The HD check and the downscaling work together:
 * getResolutionLowerHD keeps dividing by 1.5 until hasLowerHDResolution accepts the size, and
 * VideoChoiceWizard uses the result as the compression target.
 */
package com.nordabex.velvetor.xtvideo;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTVideo;

public class VideoUtils {

    @SuppressLint("Recycle")
    public static VideoResolution getVideoResolution(Uri videoUri){
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bmp;
            try {
                retriever.setDataSource(VelveTorApplication.getAppContext(), videoUri);

                bmp = retriever.getFrameAtTime();
            } finally {
                retriever.release();
            }

            return new VideoResolution(bmp.getWidth(), bmp.getHeight());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressLint("Recycle")
    public static long getVideoDuration(Uri videoUri){
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String time;
            try {
                retriever.setDataSource(VelveTorApplication.getAppContext(), videoUri);
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
            }
            return Long.parseLong(time);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Both sides must be at most 1280, and the shorter side at most 720. Comparing the reduced
     * ratios is the same as comparing width with height. So 1280x720 (16:9) passes on its height
     * of 720, 720x720 passes on its width, and 1280x800 fails.
     */
    public static boolean hasLowerHDResolution(int width, int height){
        if (width <= 1280 && height <= 1280){
            VideoResolution videoResolution = new VideoResolution(width,  height);
            if (videoResolution.getWidthRatio() > videoResolution.getHeightRatio()){
                return videoResolution.getHeight() <= 720;
            }else{
                return videoResolution.getWidth() <= 720;
            }
        }
        return false;
    }

    public static String getVideoPathFromContentUri(Uri videoUri){
        String filePath = null;
        String[] uriData = { MediaStore.Video.Media.DATA };

        Context context = VelveTorApplication.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();
        // A null cursor, an empty cursor or a missing DATA column all leave the result null,
        // because the read failures are caught.
        Cursor cursor = contentResolver.query(videoUri, uriData, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                filePath = cursor.getString(columnIndex);
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Rescales until the size passes: 3840x2160 becomes 2560x1440, then 1707x960, then 1138x640,
     * which passes.
     */
    public static int[] getResolutionLowerHD(int width, int height){
        int[] resolution = {width, height};

        if (hasLowerHDResolution(width, height)){
            return resolution;
        }else{
            return scaleResolution(width, height);
        }
    }

    private static int[] scaleResolution(int width, int height){
        int[] resolution = {width, height};
        try {
            // Each pass divides both sides by 1.5 and rounds, keeping the aspect ratio close to
            // the original.
            resolution[0] = (int) Math.round(resolution[0] / 1.5);
            resolution[1] = (int) Math.round(resolution[1] / 1.5);
        }catch (ClassCastException e){
            resolution[0] = 720;
            resolution[1] = 720;
        }
        return getResolutionLowerHD(resolution[0], resolution[1]);
    }

    // Rethrows checked exceptions (e.g. from MediaMetadataRetriever.release()) unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds a width and height along with their reduced ratio.
     */
    public static class VideoResolution{
        private int width;
        private int height;
        private int heightRatio;
        private int widthRatio;

        VideoResolution(int width, int height){
            this.width = width;
            this.height = height;
            getAspectRatio();
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Divides both sides by their greatest common factor: 1920x1080 gives gcd 120 and a ratio
         * of 16:9. A 0x0 size makes the divisor zero, so the division throws ArithmeticException.
         */
        private void getAspectRatio() {
            int gcd = greatestCommonFactor(width, height);
            this.widthRatio = width / gcd;
            this.heightRatio = height / gcd;
        }

        private int greatestCommonFactor(int width, int height) {
            // Euclid's algorithm, recursing on (height, width % height) until the remainder is
            // zero.
            return (height == 0) ? width : greatestCommonFactor(height, width % height);
        }

        public long getHeightRatio() {
            return heightRatio;
        }

        public long getWidthRatio() {
            return widthRatio;
        }
    }

    public static void syncSystemVideoGallery(String videoPath){
        // Runs the media scan on AsyncTask's background executor so the new file appears in the
        // system gallery.
        AsyncTask.execute(() -> MediaScannerConnection.scanFile(VelveTorApplication.getAppContext(), new String[] { videoPath }, null, null));
    }

    public static XTVideo makeXTVideo(Uri videoUri) {
        XTVideo video = new XTVideo();
        video.setSource(videoUri.toString());
        // Every video built here gets the Cloudinary source type.
        video.setSourceType(XTVideo.VideoSourceType.Cloudinary);
        return video;
    }
}
