/*
 * Extends LinearLayoutManager so a RecyclerView's scroll directions can be switched on and off at
 * runtime, starting vertical-only. RecyclerView asks canScrollVertically and canScrollHorizontally
 * before scrolling, and these return the flags the setters write. Each vertical change is also
 * reported to one static listener shared by all instances, and predictive item animations are
 * turned off.
 */
package com.nordabex.velvetor.lib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class VelvetorLinearLayoutManager extends LinearLayoutManager {

    /**
     * Static, so one listener serves every instance; each call to setScrollCapabilitesListener
     * replaces the previous one.
     */
    static ScrollCapabilitiesListener listener;

    public static void setScrollCapabilitesListener(ScrollCapabilitiesListener lstnr) {
        listener = lstnr;
    }

    // ==============================================================
    // Variables
    // ==============================================================
    private boolean canScrollVertically = true;
    private boolean canScrollHorizontally = false;

    // ==============================================================
    // Constructor
    // ==============================================================
    public VelvetorLinearLayoutManager(Context context) {
        super(context);
    }

    public VelvetorLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public VelvetorLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // ==============================================================
    // Public
    // ==============================================================
    public void setCanScrollHorizontally(boolean scrollable) {
        canScrollHorizontally = scrollable;
        canScrollHorizontally();

    }

    /**
     * Notifies the static listener on every call, even when the value is unchanged, so a listener
     * must be registered before this runs.
     */
    public void setCanScrollVertically(boolean scrollable) {
        canScrollVertically = scrollable;
        listener.onScrollStateChanged(scrollable);
        canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScrollHorizontally;
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollVertically;
    }

    // ==============================================================
    // Private
    // ==============================================================
    private void init() {

    }

    // ==============================================================
    // Override
    // ==============================================================

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false means RecyclerView does not run the extra pre-layout pass used for
        // predictive add and remove animations.
        return false;
    }

    public interface ScrollCapabilitiesListener {
        public void onScrollStateChanged(boolean canScroll);
    }

}
