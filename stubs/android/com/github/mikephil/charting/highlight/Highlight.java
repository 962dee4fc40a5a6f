// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.highlight;

/** A highlighted value; the app only passes it through to MarkerView.refreshContent. */
public class Highlight { }
