/*
 * Adds fraction-based position properties to a LinearLayoutCompat, so a slide animation can move
 * it by multiples of its own size. The getter and setter pairs follow the naming a property
 * animator looks up for properties named xFraction and yFraction.
 */
package com.nordabex.velvetor.lib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.LinearLayoutCompat;

public class SlideAnimLinearLayoutCompat extends LinearLayoutCompat {
    public SlideAnimLinearLayoutCompat(Context context) {
        super(context);
    }

    public SlideAnimLinearLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        return this.getX() / this.getWidth();
    }
    public void setXFraction(final float xFraction) {
        int width = this.getWidth();
        // Example: a fraction of 0.5 at width 400 gives x = 200. Before layout the width is 0, so
        // the view is parked at -9999 instead.
        this.setX((width > 0) ? (xFraction * width) : -9999);
    }

    public float getYFraction() {
        return this.getY() / this.getHeight();
    }
    public void setYFraction(final float yFraction) {
        int height = this.getHeight();
        this.setY((height > 0) ? (yFraction * height) : -9999);
    }
}
