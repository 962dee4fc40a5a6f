// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

/** The data sets of a line chart and their combined bounds {xMin, xMax, yMin, yMax}. */
public class LineData {
    private final List<ILineDataSet> dataSets;
    private final float[] bounds = new float[4];

    public LineData(List<ILineDataSet> dataSets) { this.dataSets = dataSets; notifyDataChanged(); }

    public int getDataSetCount() { return dataSets.size(); }
    public ILineDataSet getDataSetByIndex(int index) { return dataSets.get(index); }
    public float[] getBounds() { return bounds; }

    public void notifyDataChanged() {
        float[] b = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE };
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                b[0] = Math.min(b[0], e.getX()); b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY()); b[3] = Math.max(b[3], e.getY());
            }
        }
        System.arraycopy(b[0] > b[1] ? new float[4] : b, 0, bounds, 0, 4);
    }
}
