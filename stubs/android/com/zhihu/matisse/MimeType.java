// Stand-in for Matisse, which cannot be had here; written from the app's callers only.
package com.zhihu.matisse;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Matisse also has GIF, BMP, WEBP and other types not listed here.
 */
public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png"), MPEG("video/mpeg"), MP4("video/mp4"), QUICKTIME("video/quicktime"),
    THREEGPP("video/3gpp"), THREEGPP2("video/3gpp2"), MKV("video/x-matroska"), AVI("video/avi");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) { this.mimeTypeName = mimeTypeName; }

    public static Set<MimeType> of(MimeType... types) {
        Set<MimeType> set = EnumSet.noneOf(MimeType.class);
        set.addAll(Arrays.asList(types));
        return set;
    }

    @Override
    public String toString() { return mimeTypeName; }
}
