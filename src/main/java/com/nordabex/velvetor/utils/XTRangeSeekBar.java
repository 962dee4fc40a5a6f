/*
 * Implements a two-thumb price range slider whose thumbs move in pixels and whose positions map to
 * prices. The map is linear from minimum up to the zero marker and follows a power curve of
 * exponent 6 above it. initView inflates the track, thumbs and labels. After layout it records the
 * pixel ends of the track, places the middle marker at price zero, builds three snapping markers
 * and applies values stored by setValues. onTouch drags a thumb, clamps it, snaps it to a marker,
 * and updates its label and the filler. getSelectedPriceRange turns the thumb positions back into
 * prices.
 */
package com.nordabex.velvetor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.velvetor.R;

import java.util.ArrayList;
import java.util.List;

public class XTRangeSeekBar extends RelativeLayout implements View.OnTouchListener {
    private static final String TAG = "XTRangeSeekBar";

    private AppCompatImageView body, filler, leftThumb, rightThumb;

    private AppCompatImageView markerMin, markerMiddle, markerMax;

    private AppCompatTextView tvMin, tvMax;

    private float halfThumb;

    /**
     * Price at the left end of the track; its magnitude sets how far right of that end the zero
     * marker sits.
     */
    private int minimum = -80000;
    private int maximum = 500000;
    /**
     * Range that normalizeValue maps pixel positions onto.
     */
    private float nMinimum = 0;
    private float nMaximum = 1;

    /**
     * Above zero a normalized position n maps to n^6 * maximum.
     */
    private float exponent = 6f;

    private float deltaY;
    private float deltaX;
    /**
     * Last finger x and thumb-centre x in parent coordinates, updated on each move event.
     */
    float previousFingerX;
    float previousThumbX;

    /**
     * Pixel x of the min and max markers, set in initView's posted block; both are 0 until then.
     */
    private float viewMin;
    private float viewMax;

    /**
     * Vertical distance in px over which drag precision falls linearly from 1 toward its floor of
     * 0.1.
     */
    private float verticalPrecisionRange = 500f;    // Increase for less precision

    /**
     * Prices above zero are rounded to multiples of this step.
     */
    private int minimalStep = 10;

    /**
     * Pixels kept between the two thumb centres while dragging.
     */
    private float minimalDistanceBetweenThumbs = 8;

    /**
     * Read during field initialization, after the super constructor has attached the context.
     */
    String letsTalk = getContext().getString(R.string.letstalk);
    String majorZero = getContext().getString(R.string.major_zero);
    String anyPrice = getContext().getString(R.string.any_price);

    private ScrollView parentScrollView;

    /**
     * Filled in initView's posted block with the left end, zero and right end markers in that
     * order; later code uses indexes 0, 1 and 2.
     */
    List<Marker> markers = new ArrayList<>(3);

    /**
     * A snapping point: a thumb that comes within leftMagnetism below or rightMagnetism above it,
     * in price units, jumps to its pixel value and shows its label.
     */
    private class Marker {
        float value;
        float nValue;
        float leftMagnetism;
        float rightMagnetism;
        float nLeftMagnetism;
        float nRightMagnetism;
        String tvMinValue;
        String tvMaxValue;

        public Marker(float value, float leftMagnetism, float rightMagnetism, String tvMinValue, String tvMaxValue) {
            this.value = value;
            this.leftMagnetism = leftMagnetism;
            this.rightMagnetism = rightMagnetism;
            this.tvMinValue = tvMinValue;
            this.tvMaxValue = tvMaxValue;
            normalizeValues();
        }

        private void normalizeValues() {
            nValue = normalizeValue(this.value, XTRangeSeekBar.this.viewMin, XTRangeSeekBar.this.viewMax);
            // Magnetism is converted from price units to normalized units by the ratio of the two
            // ranges: 40000 * 1 / 580000 is about 0.069 with the defaults.
            nLeftMagnetism = leftMagnetism * (nMaximum - nMinimum) / (maximum - minimum);
            nRightMagnetism = rightMagnetism * (nMaximum - nMinimum) / (maximum - minimum);
        }
    }

    public XTRangeSeekBar(Context context) {
        super(context);
        initView(context);
    }

    public XTRangeSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XTRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setnMinimum(float nMinimum) {
        this.nMinimum = nMinimum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setnMaximum(float nMaximum) {
        this.nMaximum = nMaximum;
    }

    public void setParentScrollView(ScrollView scrollview) {
        this.parentScrollView = scrollview;
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.xtmultislider, this);
        body = view.findViewById(R.id.seekbar_body);
        filler = view.findViewById(R.id.seekbar_filler);
        markerMin = view.findViewById(R.id.seekbar_marker_min);
        markerMiddle = view.findViewById(R.id.seekbar_marker_letstalk);
        markerMax = view.findViewById(R.id.seekbar_marker_max);
        leftThumb = view.findViewById(R.id.seekbar_left_thumb);
        rightThumb = view.findViewById(R.id.seekbar_right_thumb);
        tvMin = view.findViewById(R.id.seekbar_textview_min);
        tvMax = view.findViewById(R.id.seekbar_textview_max);

        // Both thumbs share this view as touch listener; onTouch tells them apart by id.
        leftThumb.setOnTouchListener(this);
        rightThumb.setOnTouchListener(this);

        // Posted so it runs after layout, when the marker views have their x positions and the
        // thumb has its width.
        post(() -> {
            viewMin = Math.round(markerMin.getX());
            viewMax = Math.round(markerMax.getX());

            // Marker settings with values from framework
            markerMiddle.setX(getMarkerZeroX());

            halfThumb = (float) leftThumb.getWidth() / 2;

            // With the defaults the left end covers prices from -80000 to -40000 and the zero
            // marker covers -40000 to 0, so a negative price always snaps. At the shared boundary
            // the left end wins, because markersAttractedValue returns the first match.
            markers.add(new Marker(viewMin, 0, 40000f, letsTalk, letsTalk));
            markers.add(new Marker(getMarkerZeroX(), 40000f, 0, majorZero, letsTalk));
            // No magnetism: only the exact right end snaps. It shows maximum for the left thumb
            // and anyPrice for the right.
            markers.add(new Marker(viewMax, 0, 0, String.valueOf(maximum), anyPrice));

            // Stored values are applied only when setValues changed one of them from the defaults.
            if (previouslySetValueMin != minimum || previouslySetValueMax != maximum) {
                setPreviouslySelectedValues();
            }
        });
    }

    /**
     * Depends on viewMin and viewMax, so it is meaningful only once the posted block in initView
     * has run.
     */
    private float getMarkerZeroX() {
        // Pixel position of the value zero: viewMin plus its offset. With a 580 px track and the
        // defaults the offset is 580 / 580000 * 80000 = 80 px.
        return viewMin + (((viewMax - viewMin) / (maximum - minimum)) * Math.abs(minimum));        // Math.abs(minimum) = max excedeed value
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isLeftThumb = (v.getId() == R.id.seekbar_left_thumb);
        // The label that follows the thumb being dragged.
        AppCompatTextView tvChange = (isLeftThumb) ? tvMin : this.tvMax;

        if (parentScrollView != null) {
            // Keeps the enclosing scroll view from taking over the gesture while a thumb is
            // dragged; ACTION_UP hands it back.
            parentScrollView.requestDisallowInterceptTouchEvent(true);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both positions are in parent coordinates: the finger is thumb x plus touch x
                // inside the thumb, the thumb is its centre. Later moves apply deltas to them, so
                // the thumb does not jump to the finger.
                previousFingerX = v.getX() + event.getX();
                previousThumbX = v.getX() + halfThumb;
                if (isLeftThumb) {
                    // The active label and thumb are raised above the other pair, so the dragged
                    // one stays on top where they overlap.
                    this.tvMin.bringToFront();
                } else {
                    this.tvMax.bringToFront();
                }
                v.bringToFront();

                break;

            case MotionEvent.ACTION_MOVE:
                int[] location = new int[2];
                body.getLocationOnScreen(location);
                int bodyAbsX = location[0];
                int bodyAbsY = location[1];

                // The factor is 1 with the finger level with the track top, 0.5 at 250 px above or
                // below it, and 0.1 from 450 px out, so far-off drags move the thumb in fine
                // steps.
                float precisionFactor = (float) Math.max(0.1, (verticalPrecisionRange - Math.min(verticalPrecisionRange, Math.abs(bodyAbsY - event.getRawY()))) / verticalPrecisionRange);

                // The finger's move since the last event is scaled and then added to the tracked
                // thumb position, not to the finger position.
                deltaX = precisionFactor * ((v.getX() + event.getX()) - previousFingerX);

                float valueX = previousThumbX + deltaX;

                previousFingerX = v.getX() + event.getX();
                // The tracked position is stored before clamping, so after dragging past an end
                // the finger must travel back the same scaled distance before the thumb moves
                // again.
                previousThumbX = valueX;

                if (valueX < viewMin) {
                    valueX = viewMin;
                }

                if (valueX > viewMax) {
                    valueX = viewMax;
                }

                if (isLeftThumb) {
                    // The left thumb stays minimalDistanceBetweenThumbs left of the right thumb's
                    // centre. The right thumb stays that far right of the left one and never goes
                    // left of the zero marker.
                    valueX = Math.min(rightThumb.getX() + halfThumb - minimalDistanceBetweenThumbs, valueX);
                } else {
                    valueX = Math.max(leftThumb.getX() + halfThumb + minimalDistanceBetweenThumbs, valueX);
                    valueX = Math.max(markerMiddle.getX(), valueX);
                }

                // Snapping is tested in normalized units; a hit replaces the position with the
                // marker's pixel value.
                Marker marker = markersAttractedValue(normalizeValue(valueX, viewMin, viewMax));

                if (marker != null) {
                    valueX = marker.value;
                }

                // A zero-duration animation sets the left edge so the thumb's centre lands on
                // valueX.
                v.animate().x(valueX - halfThumb).setDuration(0).start();

                String tvValue = null;

                if (marker != null) {
                    tvValue = (isLeftThumb) ? marker.tvMinValue : marker.tvMaxValue;
                } else {
                    // Without a marker the label shows the price; getTextValueFor gives null for a
                    // negative price, and the label then keeps its old text.
                    tvValue = getTextValueFor((int) nonLinearOutExponential(normalizeValue(valueX, viewMin, viewMax)));
                }

                setFiller(isLeftThumb);

                if (tvValue != null) {
                    tvChange.setText(tvValue);
                }

                // Centres the label over the thumb. It is pinned to the thumb's left edge when it
                // would start at or before the min marker, and its right edge is kept within the
                // max marker plus half a thumb.
                float tvX = valueX - halfThumb - ((tvChange.getWidth() - v.getWidth()) / 2f);
                float rightLimit = markerMax.getX() + halfThumb;

                if (tvX <= markerMin.getX()) {
                    tvX = valueX - halfThumb;
                }

                if (tvX + tvChange.getWidth() > rightLimit) {
                    tvX = rightLimit - tvChange.getWidth();
                }

                tvChange.animate().x(tvX).setDuration(0).start();

                break;

            case MotionEvent.ACTION_UP:
                // Allow the parent scroll to work
                if (parentScrollView != null) {
                    parentScrollView.requestDisallowInterceptTouchEvent(false);
                }
                break;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private void setFiller(boolean isLeftThumb) {
        // Only a left-thumb move shifts the filler's left margin; its width always spans from the
        // left thumb's x to the right thumb's x.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) filler.getLayoutParams();

        if (isLeftThumb) {
            layoutParams.setMargins((int) leftThumb.getX(), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        layoutParams.width = (int) (rightThumb.getX() - leftThumb.getX());

        filler.setLayoutParams(layoutParams);
    }

    /**
     * Returns the first marker whose range, nValue minus nLeftMagnetism to nValue plus
     * nRightMagnetism, holds the position, or null.
     */
    private Marker markersAttractedValue(float nThumbValue) {
        for (Marker marker : markers) {
            if (nThumbValue >= marker.nValue - marker.nLeftMagnetism && nThumbValue <= marker.nValue + marker.nRightMagnetism) {
                return marker;
            }
        }

        return null;
    }

    private String getTextValueFor(int value) {
        if (value < 0) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    /* Normalization / Exponential conversions */

    /**
     * Maps value, clamped to [iMinimum, iMaximum], onto the range [nMinimum, nMaximum].
     */
    private float normalizeValue(float value, float iMinimum, float iMaximum) {
        float normalized;

        normalized = (value >= iMaximum) ? iMaximum : value;
        normalized = (value <= iMinimum) ? iMinimum : normalized;

        // With the defaults and a track from 20 to 600 px, x 310 gives (310 - 20) / 580 = 0.5.
        normalized = nMinimum + ((normalized - iMinimum) * (nMaximum - nMinimum) / (iMaximum - iMinimum));

        return normalized;
    }

    /**
     * Gives an offset from viewMin, not an absolute x, so callers add viewMin.
     */
    private float denormalizeValue(float nValue) {
        float scaleX = Math.abs(viewMax) - Math.abs(viewMin);
        return scaleX * nValue;
    }

    private float nonLinearOutExponential(float normalizedValue) {
        /*
         * (Normalized values only)
         * y = mx + b (limited to non exponential values)
         * y = f(x) * maximum (limited to exponential values)
         */
        if (normalizedValue <= normalizeValue(getMarkerZeroX(), viewMin, viewMax)) {
            // Up to the zero marker the price is linear: with the defaults, n 0.069 gives 0.069 *
            // 580000 - 80000, about -40000.
            return ((normalizedValue * (maximum - minimum)) + minimum);
        } else {
            // Above it, n 0.5 gives 0.5^6 * 500000 = 7812.5, which is rounded to the nearest step
            // as 7810.
            float rawExpVal = (float) (Math.pow((normalizedValue), (exponent)) * maximum);

            // I take the proportion for the selected exponential value and consider that as a linear value.
            int proportion = Math.round(rawExpVal / minimalStep);
            float expVal = proportion * minimalStep;

            // A positive price that rounds down to 0 is lifted to one step, so prices just past
            // zero read 10, not 0.
            if (expVal >= 0 && expVal < minimalStep) {
                expVal = (float) (Math.ceil(rawExpVal / minimalStep) * minimalStep);
            }

            return expVal;
        }
    }

    /**
     * Inverse of nonLinearOutExponential: zero and below map back linearly, and positive prices
     * use the sixth root of value / maximum, so 7812.5 gives 0.5.
     */
    private float nonLinearInExponential(float value) {
        if (value <= 0) {
            return (value - minimum) / (maximum - minimum);
        } else {
            return (float) Math.pow(value / maximum, 1 / exponent);
        }
    }

    public List<Double> getSelectedPriceRange() {
        List<Double> priceRange = new ArrayList<>(2);

        // A left thumb sitting exactly on the zero marker is reported as 0.01. Other positions are
        // converted from each thumb's centre through nonLinearOutExponential.
        if (leftThumb.getX() + halfThumb == getMarkerZeroX()) {
            priceRange.add(0.01);
        } else {
            priceRange.add((double) nonLinearOutExponential(normalizeValue(leftThumb.getX() + halfThumb, viewMin, viewMax)));
        }

        priceRange.add((double) nonLinearOutExponential(normalizeValue(rightThumb.getX() + halfThumb, viewMin, viewMax)));

        return priceRange;
    }

    /**
     * These start equal to the defaults, so initView's check sees no change until setValues runs.
     */
    double previouslySetValueMin = minimum;
    double previouslySetValueMax = maximum;

    /**
     * Only stores the prices; initView's posted block places the thumbs.
     */
    public void setValues(double setPriceMin, double setPriceMax) {
        previouslySetValueMin = setPriceMin;
        previouslySetValueMax = setPriceMax;
    }

    private void setPreviouslySelectedValues() {
        // 0.01, the value getSelectedPriceRange reports at zero, puts the left thumb on the zero
        // marker. Larger values go through the inverse curve, and smaller ones leave the thumb in
        // place.
        if (previouslySetValueMin == 0.01) {
            leftThumb.setX(markers.get(1).value - halfThumb);
            tvMin.setText(markers.get(1).tvMinValue);
            // Placement is posted so the label is measured with its new text first.
            tvMin.post(() -> setTextViewX(tvMin, leftThumb.getX()));
        } else if (previouslySetValueMin > 0.01) {
            float newX = denormalizeValue(nonLinearInExponential((float) previouslySetValueMin));

            leftThumb.setX(viewMin + newX - halfThumb);
            tvMin.setText(String.valueOf((int) previouslySetValueMin));
            tvMin.post(() -> setTextViewX(tvMin, leftThumb.getX()));
        }

        // 0 puts the right thumb on the zero marker. Values between 0.01 and maximum go through
        // the inverse curve; maximum and above leave the thumb in place.
        if (previouslySetValueMax == 0) {
            rightThumb.setX(markers.get(1).value - halfThumb);
            tvMax.setText(markers.get(1).tvMaxValue);
            tvMax.post(() -> setTextViewX(tvMax, rightThumb.getX()));
        } else if (previouslySetValueMax > 0.01 && previouslySetValueMax < maximum) {
            float newX = denormalizeValue(nonLinearInExponential((float) previouslySetValueMax));

            rightThumb.setX(viewMin + newX - halfThumb);
            tvMax.setText(String.valueOf((int) previouslySetValueMax));
            tvMax.post(() -> setTextViewX(tvMax, rightThumb.getX()));
        }

        setFiller(true);
    }

    private void setTextViewX(AppCompatTextView tv, float thumbX) {
        // Centres the label on a thumb whose left edge is thumbX, using the left thumb's width for
        // either thumb.
        tv.setX(thumbX - ((float) (tv.getWidth() - leftThumb.getWidth()) / 2));
    }

    public void reset() {
        // Moves the thumbs to markers 0 and 2, which exist only after initView's posted block, and
        // restores their labels.
        leftThumb.setX(markers.get(0).value - halfThumb);
        rightThumb.setX(markers.get(2).value - halfThumb);
        tvMin.setText(markers.get(0).tvMinValue);
        tvMin.setX(leftThumb.getX());
        tvMax.setText(markers.get(2).tvMaxValue);
        // The right label's right edge is aligned to the max marker plus half a thumb, the same
        // limit onTouch uses.
        tvMax.setX((markerMax.getX() + halfThumb) - tvMax.getWidth());
        setFiller(true);
    }
}
