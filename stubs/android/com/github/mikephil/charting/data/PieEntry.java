// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.data;

/** A pie slice; its value is the entry's y. */
public class PieEntry extends Entry {
    public PieEntry(float value) { super(0f, value); }
}
