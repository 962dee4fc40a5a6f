// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private int zeroLineColor = Color.GRAY;

    public void setPosition(YAxisLabelPosition pos) { position = pos; }
    /** Axis lines are always solid here. */
    public void disableAxisLineDashedLine() { }
    public void setZeroLineColor(int color) { zeroLineColor = color; }
}
