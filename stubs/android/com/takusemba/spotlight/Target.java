// Stand-in for Spotlight, which cannot be had here; written from the app's callers only.
package com.takusemba.spotlight;

import android.view.View;
import com.takusemba.spotlight.shape.RoundedRectangle;

/** One step: the view to light up, the hole's shape, the overlay shown meanwhile, a listener. */
public class Target {
    View anchor, overlay;
    RoundedRectangle shape;
    OnTargetListener listener;

    public static class Builder {
        private final Target target = new Target();

        public Builder setAnchor(View anchor) { target.anchor = anchor; return this; }
        public Builder setShape(RoundedRectangle shape) { target.shape = shape; return this; }
        public Builder setOverlay(View overlay) { target.overlay = overlay; return this; }
        public Builder setOnTargetListener(OnTargetListener listener) { target.listener = listener; return this; }
        public Target build() { return target; }
    }
}
