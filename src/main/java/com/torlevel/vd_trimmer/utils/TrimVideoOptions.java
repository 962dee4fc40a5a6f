/*
 * Holds the public, mutable settings for one video trim; trimType starts as DEFAULT, and every
 * other field starts at its Java default.
 */
package com.torlevel.vd_trimmer.utils;

public class TrimVideoOptions {

    public boolean hideSeekBar;
    public TrimType trimType = TrimType.DEFAULT;
    public long fixedDuration;
    public long minDuration;
    public long[] minToMax;
    public String title;
    public CompressOption compressOption;
    public String local;
    public boolean showFileLocationAlert;
    public String fileName;
    public boolean accurateCut;

}
