// Stand-in for Spotlight, which cannot be had here; written from the app's callers only.
package com.takusemba.spotlight.shape;

import android.graphics.Path;
import android.graphics.RectF;

/** The hole cut around a target: a rounded rectangle centred on it. */
public class RoundedRectangle {
    private final float height, width, radius;

    public RoundedRectangle(float height, float width, float radius) { this.height = height; this.width = width; this.radius = radius; }

    public void addTo(Path path, float cx, float cy) {
        path.addRoundRect(new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2), radius, radius, Path.Direction.CW);
    }
}
