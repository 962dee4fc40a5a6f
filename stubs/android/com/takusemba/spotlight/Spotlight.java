// Stand-in for Spotlight, which cannot be had here; written from the app's callers only.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

/**
 * Dims the activity with a view added to its decor view, cutting a hole around the current
 * target. start() shows the first target, next() the following one, and after the last it closes.
 */
public class Spotlight {
    private final Builder b;
    private final FrameLayout view;
    private int current = -1;

    private Spotlight(Builder builder) {
        b = builder;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(b.activity, b.backgroundColorRes));
        view = new FrameLayout(b.activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                Target t = current < 0 ? null : b.targets.get(current);
                // A target with no shape gets no hole here, whereas Spotlight's own Target
                // defaults to a circle.
                if (t != null && t.anchor != null && t.shape != null) {
                    int[] anchor = new int[2], self = new int[2];
                    t.anchor.getLocationInWindow(anchor);
                    getLocationInWindow(self);
                    t.shape.addTo(path, anchor[0] - self[0] + t.anchor.getWidth() / 2f, anchor[1] - self[1] + t.anchor.getHeight() / 2f);
                }
                canvas.drawPath(path, paint);
            }
        };
        view.setWillNotDraw(false);
        view.setClickable(true);
    }

    public void start() {
        if (current >= 0 || b.targets.isEmpty()) return;
        ((ViewGroup) b.activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(-1, -1));
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(b.duration).setInterpolator(b.interpolator).start();
        if (b.listener != null) b.listener.onStarted();
        show(0);
    }

    public void next() {
        if (current < 0) return;
        Target ended = b.targets.get(current);
        if (ended.listener != null) ended.listener.onEnded();
        if (current + 1 < b.targets.size()) {
            show(current + 1);
            return;
        }
        current = -1;
        view.animate().alpha(0f).setDuration(b.duration).setInterpolator(b.interpolator).withEndAction(() -> {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            if (b.listener != null) b.listener.onEnded();
        }).start();
    }

    private void show(int index) {
        current = index;
        Target t = b.targets.get(index);
        if (t.overlay != null && t.overlay.getParent() != view) {
            if (t.overlay.getParent() != null) ((ViewGroup) t.overlay.getParent()).removeView(t.overlay);
            view.removeAllViews();
            view.addView(t.overlay, new FrameLayout.LayoutParams(-1, -1));
        }
        view.invalidate();
        if (t.listener != null) t.listener.onStarted();
    }

    public static class Builder {
        private final Activity activity;
        private List<Target> targets = new ArrayList<>();
        /**
         * Defaults to opaque black, and with no interpolator set the fade runs linearly;
         * Spotlight's own defaults are a translucent dark overlay and a decelerating fade.
         */
        private int backgroundColorRes = android.R.color.black;
        private long duration = 1000L;
        private TimeInterpolator interpolator;
        private OnSpotlightListener listener;

        public Builder(Activity activity) { this.activity = activity; }

        public Builder setTargets(List<Target> targets) { this.targets = new ArrayList<>(targets); return this; }
        public Builder setBackgroundColorRes(int colorRes) { backgroundColorRes = colorRes; return this; }
        public Builder setDuration(long millis) { duration = millis; return this; }
        public Builder setAnimation(TimeInterpolator interpolator) { this.interpolator = interpolator; return this; }
        public Builder setOnSpotlightListener(OnSpotlightListener listener) { this.listener = listener; return this; }
        public Spotlight build() { return new Spotlight(this); }
    }
}
