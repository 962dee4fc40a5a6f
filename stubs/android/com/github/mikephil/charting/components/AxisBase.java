// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;
import com.github.mikephil.charting.formatter.ValueFormatter;

/** Axis settings; the chart reads the range, and the line colour for the axis line. */
public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter = new ValueFormatter();
    protected int textColor = Color.BLACK, axisLineColor = Color.GRAY, labelCount = 6;
    protected float textSize = 10f, granularity = 1f, axisMinimum, axisMaximum;
    protected Typeface typeface = Typeface.DEFAULT;
    protected boolean drawAxisLine = true, drawGridLines = true, customMin, customMax;

    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f == null ? new ValueFormatter() : f; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextSize(float size) { textSize = size; }
    public void setTypeface(Typeface tf) { typeface = tf; }
    public void setGranularity(float g) { granularity = g; }
    public void setLabelCount(int count) { labelCount = count; }
    public void setAxisLineColor(int color) { axisLineColor = color; }
    public int getAxisLineColor() { return axisLineColor; }
    public void setDrawAxisLine(boolean draw) { drawAxisLine = draw; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }
    public void setAxisMinimum(float min) { customMin = true; axisMinimum = min; }
    public void setAxisMaximum(float max) { customMax = true; axisMaximum = max; }
    public float getAxisMinimum() { return axisMinimum; }
    public float getAxisMaximum() { return axisMaximum; }

    /** Takes the range from the data, except ends the app fixed; an empty range is widened. */
    public void calculate(float dataMin, float dataMax) {
        axisMinimum = customMin ? axisMinimum : dataMin;
        axisMaximum = customMax ? axisMaximum : dataMax;
        if (axisMaximum == axisMinimum) { axisMaximum += 1f; axisMinimum -= 1f; }
    }
}
