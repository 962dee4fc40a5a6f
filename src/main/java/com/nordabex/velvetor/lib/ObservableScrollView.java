/*
 * Passes each scroll offset change that ScrollView reports through onScrollChanged on to a single
 * listener set with setScrollViewListener, along with this view and the new and old offsets.
 */
package com.nordabex.velvetor.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to an ObservableScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Holds at most one listener: setting another replaces it, and null stops the callbacks.
     */
    private ObservableScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ObservableScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Scrolling 40 px down from the top reaches the listener as y 40 and oldy 0.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
