/*
 * Layout that follows one vertical drag and reports it to an OnPullListener. Downward moves inside
 * a 400-pixel band below the touch-down point are reported as they happen, and release reports
 * where the finger ended. The start, current and notify positions reset on each ACTION_DOWN. With
 * no listener set, the gestures are still consumed.
 */
package com.nordabex.velvetor.big_player.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/// This view detect Y touches movements from the start to end Y offsets
public class XTSwipeLayout extends RelativeLayout {

    private OnPullListener listener;

    private float startTouchY;

    private float lastTouchY;

    private float currentY;

    /**
     * Height in pixels of the band below startTouchY, in the same units as MotionEvent.getY.
     */
    private final float TOUCH_RANGE = 400;

    private float nextYNotify;

    public XTSwipeLayout(Context context) {
        super(context);
    }

    public XTSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPullListener(OnPullListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouchY = event.getY();
                currentY = startTouchY;
                nextYNotify = startTouchY;
                // Returning true on DOWN keeps the MOVE, UP and CANCEL events of the gesture
                // coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                currentY = event.getY();
                if (listener != null) {
                    // Example: down at 100, then after a move to 120, a move to 150 calls
                    // onPull(150, 100, 500). A move back to 140, or on to 520, reports nothing.
                    if (currentY > lastTouchY && currentY < startTouchY + TOUCH_RANGE) {
                        if (currentY > nextYNotify) {
                            // nextYNotify stays at startTouchY, so this check only requires the
                            // finger to be below its starting point.
                            nextYNotify += 0;
                            listener.onPull(event.getY(), startTouchY, startTouchY + TOUCH_RANGE);
                        }
                    }
                }
                lastTouchY = currentY;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // Release reports only when the finger finished below its touch-down point,
                    // even if it passed the 400-pixel band.
                    if (currentY > startTouchY)
                        listener.onUp(currentY, startTouchY + TOUCH_RANGE);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface OnPullListener {
        void onPull(float currentPosition, float startYInPixels, float endYInPixels);
        void onUp(float currentPosition, float endYInPixels);
    }

}
