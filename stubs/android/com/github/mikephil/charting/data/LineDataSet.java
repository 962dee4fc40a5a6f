// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

/** A line's entries and style; it draws itself onto the chart's content area. Sizes are in dp. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    private Mode mode = Mode.LINEAR;
    private float cubicIntensity = 0.2f, lineWidth = 1f, circleRadius = 4f, circleHoleRadius = 2f;
    private int circleColor = Color.rgb(140, 234, 255), circleHoleColor = Color.WHITE;
    private boolean drawCircleHole = true, drawFilled;
    private IFillFormatter fillFormatter;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }

    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
    public void setCubicIntensity(float intensity) { cubicIntensity = intensity; }
    /** Entries carry no icons here. */
    public void setDrawIcons(boolean enabled) { }
    /** Lines are always solid here. */
    public void disableDashedLine() { }
    /** Values are not highlighted here, so there are no indicator lines. */
    public void setDrawHighlightIndicators(boolean enabled) { }
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) { }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleHoleColor(int color) { circleHoleColor = color; }
    public void setLineWidth(float width) { lineWidth = width; }
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public void setCircleHoleRadius(float radius) { circleHoleRadius = radius; }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public void setFillFormatter(IFillFormatter formatter) { fillFormatter = formatter; }
    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }

    /** range is {xMin, xMax, yMin, yMax}; phaseY (0..1) scales the values for the animation. */
    public void draw(Canvas c, RectF area, float[] range, float phaseY, float density, LineDataProvider provider) {
        int n = getEntryCount();
        if (n == 0) return;
        float[] px = new float[n], py = new float[n];
        Path line = new Path();
        for (int i = 0; i < n; i++) {
            px[i] = area.left + (values.get(i).getX() - range[0]) / (range[1] - range[0]) * area.width();
            py[i] = area.bottom - (values.get(i).getY() - range[2]) * phaseY / (range[3] - range[2]) * area.height();
            if (i == 0) {
                line.moveTo(px[0], py[0]);
            } else if (mode == Mode.HORIZONTAL_BEZIER) {
                // MPAndroidChart's HORIZONTAL_BEZIER puts both control points halfway between the
                // points and ignores cubicIntensity; this stub moves them in by cubicIntensity of
                // the gap.
                float dx = (px[i] - px[i - 1]) * cubicIntensity;
                line.cubicTo(px[i - 1] + dx, py[i - 1], px[i] - dx, py[i], px[i], py[i]);
            } else {
                line.lineTo(px[i], py[i]);
            }
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (drawFilled) {
            float fill = fillFormatter != null ? fillFormatter.getFillLinePosition(this, provider) : range[2];
            float fillY = area.bottom - (fill - range[2]) / (range[3] - range[2]) * area.height();
            Path fillPath = new Path(line);
            fillPath.lineTo(px[n - 1], fillY);
            fillPath.lineTo(px[0], fillY);
            c.save();
            c.clipPath(fillPath);
            if (fillDrawable != null) {
                fillDrawable.setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
                fillDrawable.draw(c);
            } else {
                // The fill uses the line's first colour at alpha 0x55, where MPAndroidChart uses a
                // separate fill colour.
                c.drawColor((getColor(0) & 0xFFFFFF) | 0x55000000);
            }
            c.restore();
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(lineWidth * density);
        // The whole line is drawn in the first colour; MPAndroidChart colours each segment by its
        // index when a set has several colours.
        p.setColor(getColor(0));
        c.drawPath(line, p);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(valueTextSize * density);
        for (int i = 0; i < n; i++) {
            p.setColor(circleColor);
            c.drawCircle(px[i], py[i], circleRadius * density, p);
            p.setColor(circleHoleColor);
            if (drawCircleHole) c.drawCircle(px[i], py[i], circleHoleRadius * density, p);
            p.setColor(getColor(0));
            // Values are written with String.valueOf in the line colour, not through a value
            // formatter in the value text colour, which MPAndroidChart defaults to black.
            if (drawValues) c.drawText(String.valueOf(values.get(i).getY()), px[i], py[i] - (circleRadius + 4f) * density, p);
        }
    }
}
