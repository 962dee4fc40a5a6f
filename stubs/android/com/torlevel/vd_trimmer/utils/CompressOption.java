// Stand-in for the vendored video trimmer's missing classes, which cannot be had here;
// written from the app's callers only.
package com.torlevel.vd_trimmer.utils;

import java.io.Serializable;

/** Output settings for a compressing trim; bitRate is ffmpeg-style, e.g. "1M". */
public class CompressOption implements Serializable {
    public final int frameRate, width, height;
    public final String bitRate;

    public CompressOption(int frameRate, String bitRate, int width, int height) {
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.width = width;
        this.height = height;
    }
}
