// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Line chart always showing the full data range (no zoom, no value highlighting, so the marker is
 * kept but not shown). A touch is reported to the gesture listener as start, then tap and end.
 */
public class LineChart extends Chart<LineData> implements LineDataProvider {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final float[] offsets = new float[4];
    private MarkerView marker;
    private OnChartGestureListener gestureListener;

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    @Override public LineData getLineData() { return data; }
    /** No grid background is drawn here. */
    public void setDrawGridBackground(boolean enabled) { }
    /** There is no zoom here. */
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets[0] = left; offsets[1] = top; offsets[2] = right; offsets[3] = bottom;
        invalidate();
    }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }
    public float getVisibleXRange() { return xAxis.getAxisMaximum() - xAxis.getAxisMinimum(); }

    @Override
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
            float[] b = data.getBounds();
            float space = (b[3] - b[2]) * 0.1f;
            xAxis.calculate(b[0], b[1]);
            axisLeft.calculate(b[2] - space, b[3] + space);
            axisRight.calculate(b[2] - space, b[3] + space);
        }
        super.notifyDataSetChanged();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF area = new RectF(offsets[0], offsets[1], getWidth() - offsets[2], getHeight() - offsets[3]);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        }
        float[] range = { xAxis.getAxisMinimum(), xAxis.getAxisMaximum(), axisLeft.getAxisMinimum(), axisLeft.getAxisMaximum() };
        for (int i = 0; i < data.getDataSetCount(); i++) {
            if (data.getDataSetByIndex(i) instanceof LineDataSet) {
                ((LineDataSet) data.getDataSetByIndex(i)).draw(canvas, area, range, phaseY, density, this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || gestureListener == null) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) gestureListener.onChartGestureStart(event, ChartGesture.NONE);
        // Every up event is reported as a single tap, even one ending a drag. MPAndroidChart's own
        // touch listener also drags and zooms the chart, reports double taps, long presses and
        // flings, and ends a gesture with the kind it actually was.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            gestureListener.onChartSingleTapped(event);
            gestureListener.onChartGestureEnd(event, ChartGesture.SINGLE_TAP);
        }
        return true;
    }
}
