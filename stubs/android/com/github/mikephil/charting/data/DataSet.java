// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with its colours. */
public abstract class DataSet<T extends Entry> {
    protected List<T> values;
    protected final String label;
    protected int[] colors = { Color.rgb(140, 234, 255) };
    protected boolean drawValues = true;
    protected float valueTextSize = 13f;

    protected DataSet(List<T> values, String label) { setValues(values); this.label = label; }

    public void setValues(List<T> values) { this.values = values == null ? new ArrayList<>() : values; }
    /** Nothing is cached per set; LineData.notifyDataChanged recomputes the bounds. */
    public void notifyDataSetChanged() { }
    public int getEntryCount() { return values.size(); }
    public T getEntryForIndex(int index) { return values.get(index); }
    public void setColor(int color) { colors = new int[] { color }; }
    public int getColor(int index) { return colors[index % colors.length]; }
    /** Takes colour resource ids and resolves them through the context. */
    public void setColors(int[] colorResIds, Context context) {
        colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) colors[i] = ContextCompat.getColor(context, colorResIds[i]);
    }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setValueTextSize(float size) { valueTextSize = size; }
}
