// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos;

/** The look NachoTextView gives new chips: its own text colour and size (px). */
public class ChipConfiguration {
    public final int textColor;
    public final float textSize;

    public ChipConfiguration(int textColor, float textSize) { this.textColor = textColor; this.textSize = textSize; }
}
