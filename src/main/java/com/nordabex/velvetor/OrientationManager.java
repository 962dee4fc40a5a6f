package com.nordabex.velvetor;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Tracks the physical orientation of the device from the sensors, also while the activity is
 * locked to portrait, and reports each change of quadrant to its listener.
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        REVERSED_LANDSCAPE, LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    private ScreenOrientation screenOrientation;
    private final OrientationListener listener;

    /**
     * @param rate a SensorManager.SENSOR_DELAY_* value
     */
    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    /**
     * Null until the sensor has reported a first orientation.
     */
    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Device lying flat: no orientation can be told.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Degrees the device is turned clockwise from its natural portrait position.
        ScreenOrientation newOrientation;
        if (orientation >= 60 && orientation <= 140) {
            newOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (orientation >= 140 && orientation <= 220) {
            newOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        } else if (orientation >= 220 && orientation <= 300) {
            newOrientation = ScreenOrientation.LANDSCAPE;
        } else {
            newOrientation = ScreenOrientation.PORTRAIT;
        }
        if (newOrientation != screenOrientation) {
            screenOrientation = newOrientation;
            if (listener != null) {
                listener.onOrientationChange(screenOrientation);
            }
        }
    }
}
