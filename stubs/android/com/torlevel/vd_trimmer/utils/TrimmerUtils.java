// Stand-in for the vendored video trimmer's missing classes, which cannot be had here;
// written from the app's callers only.
package com.torlevel.vd_trimmer.utils;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public final class TrimmerUtils {
    private TrimmerUtils() { }

    /** {width, height} as displayed (swapped when rotated 90/270), or null if unreadable. A Uri without scheme is a path. */
    public static int[] getVideoWidthHeight(Activity context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) retriever.setDataSource(uri.getPath());
            else retriever.setDataSource(context, uri);
            int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return "90".equals(rotation) || "270".equals(rotation) ? new int[] { h, w } : new int[] { w, h };
        } catch (RuntimeException e) {
            LogMessage.e("cannot read the size of " + uri + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }
}
