// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/** Draws its range of text as a rounded chip with the text and an optional round icon. */
public class ChipSpan extends ReplacementSpan implements Chip {
    private final CharSequence text;
    private final Drawable icon;
    private final Object data;
    private final float dp;
    private ColorStateList background = ColorStateList.valueOf(Color.LTGRAY);
    private int iconBackgroundColor = Color.GRAY, textColor = Color.BLACK;
    private float textSize = -1f;
    private boolean iconOnLeft = true;

    public ChipSpan(Context context, CharSequence text, Drawable icon, Object data) {
        this.text = text;
        this.icon = icon;
        this.data = data;
        dp = context.getResources().getDisplayMetrics().density;
    }

    @Override public CharSequence getText() { return text; }
    @Override public Object getData() { return data; }
    public void setShowIconOnLeft(boolean left) { iconOnLeft = left; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextSize(float sizePx) { textSize = sizePx; }
    public void setBackgroundColor(ColorStateList color) { background = color; }
    public void setIconBackgroundColor(int color) { iconBackgroundColor = color; }

    private Paint paint(Paint base) {
        Paint p = new Paint(base);
        if (textSize > 0) p.setTextSize(textSize);
        return p;
    }

    @Override
    public int getSize(Paint paint, CharSequence t, int start, int end, Paint.FontMetricsInt fm) {
        Paint p = paint(paint);
        float h = p.getFontSpacing() + 4 * dp;
        return (int) (p.measureText(text, 0, text.length()) + 20 * dp + (icon != null ? h : 0));
    }

    @Override
    public void draw(Canvas canvas, CharSequence t, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint p = paint(paint);
        float h = p.getFontSpacing() + 4 * dp, w = getSize(paint, t, start, end, null) - 4 * dp;
        float cy = y + (p.descent() + p.ascent()) / 2f, textX = x + 8 * dp;
        p.setColor(background.getDefaultColor());
        canvas.drawRoundRect(x, cy - h / 2, x + w, cy + h / 2, h / 2, h / 2, p);
        if (icon != null) {
            float left = iconOnLeft ? x : x + w - h;
            textX += iconOnLeft ? h : 0;
            p.setColor(iconBackgroundColor);
            canvas.drawCircle(left + h / 2, cy, h / 2, p);
            icon.setBounds((int) (left + 3 * dp), (int) (cy - h / 2 + 3 * dp), (int) (left + h - 3 * dp), (int) (cy + h / 2 - 3 * dp));
            icon.draw(canvas);
        }
        p.setColor(textColor);
        canvas.drawText(text, 0, text.length(), textX, y, p);
    }
}
