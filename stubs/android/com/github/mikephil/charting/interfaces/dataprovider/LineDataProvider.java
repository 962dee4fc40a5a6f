// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/** The line chart, as seen by a fill formatter. */
public interface LineDataProvider {
    LineData getLineData();
}
