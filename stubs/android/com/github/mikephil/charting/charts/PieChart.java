// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/** A donut: one slice per entry, a hole of holeRadius percent and (multi-line) centre text. */
public class PieChart extends Chart<PieData> {
    private float holeRadius = 50f, centerTextSize = 12f;
    private CharSequence centerText = "";
    private Typeface centerTextTypeface = Typeface.DEFAULT;
    private int centerTextColor = Color.BLACK;

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setHoleRadius(float percent) { holeRadius = percent; invalidate(); }
    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; invalidate(); }
    public void setCenterTextSize(float sizeDp) { centerTextSize = sizeDp; invalidate(); }
    public void setCenterTextTypeface(Typeface tf) { centerTextTypeface = tf; invalidate(); }
    public void setCenterTextColor(int color) { centerTextColor = color; invalidate(); }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = data.getDataSet();
        float total = 0f, start = 270f, cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getY());
        // Slices get only their colour here: unlike MPAndroidChart, no value or entry label is
        // drawn on them, even with drawValues left on.
        for (int i = 0; total > 0f && i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getY()) / total * 360f * phaseY;
            paint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), start, sweep, true, paint);
            start += sweep;
        }
        // Only the opaque hole is drawn; MPAndroidChart also draws a half-transparent ring around
        // the hole by default, which this stub leaves out.
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
        paint.setColor(centerTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(centerTextSize * density);
        paint.setTypeface(centerTextTypeface);
        String[] lines = centerText.toString().split("\n");
        float y = cy - paint.getFontSpacing() * (lines.length - 1) / 2f - (paint.ascent() + paint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, cx, y, paint);
            y += paint.getFontSpacing();
        }
    }
}
