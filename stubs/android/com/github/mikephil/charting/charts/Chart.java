// Stand-in for MPAndroidChart, which cannot be had here; written from the app's callers only.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.ComponentBase;

/** A View holding chart data; without data it draws the no-data text. */
public abstract class Chart<T> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density = getResources().getDisplayMetrics().density;
    private final ComponentBase description = new ComponentBase(), legend = new ComponentBase();
    protected T data;
    protected float phaseY = 1f;
    protected boolean touchEnabled = true;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    /** This stand-in draws neither description nor legend; only their switches are kept. */
    public ComponentBase getDescription() { return description; }
    public ComponentBase getLegend() { return legend; }
    public void setNoDataText(String text) { noDataText = text; invalidate(); }
    public void setNoDataTextColor(int color) { noDataTextColor = color; invalidate(); }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; notifyDataSetChanged(); }
    public void notifyDataSetChanged() { invalidate(); }

    /** Grows the values from the bottom over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> { phaseY = (float) a.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data != null) {
            drawChart(canvas);
            return;
        }
        paint.setColor(noDataTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12f * density);
        canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
    }

    protected abstract void drawChart(Canvas canvas);
}
