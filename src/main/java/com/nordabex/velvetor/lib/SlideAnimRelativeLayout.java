/*
 * Adds xFraction and yFraction properties to a RelativeLayout, expressing its position as a
 * fraction of its own width or height, for slide animations. The getters divide by the current
 * size, so at size 0 the float result is infinity or NaN instead of an exception.
 */
package com.nordabex.velvetor.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SlideAnimRelativeLayout extends RelativeLayout {
    public SlideAnimRelativeLayout(Context context) {
        super(context);
    }

    public SlideAnimRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideAnimRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SlideAnimRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public float getXFraction() {
        return this.getX() / this.getWidth();
    }
    public void setXFraction(final float xFraction) {
        int width = this.getWidth();
        // Example: a fraction of -1 at width 300 gives x = -300, one full width to the left. A
        // view not yet laid out is put at -9999.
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
