/*
 * Dialog with two buttons for choosing a location: the device's own or one picked by the user.
 * Builder stores the click listeners in static fields and create returns a new dialog.
 * onViewCreated attaches whichever listeners are stored at that moment, so a Builder call made
 * after create but before the view exists still takes effect.
 */
package com.nordabex.velvetor.location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;

public class LocationModeDialog extends DialogFragment {


    /**
     * Listeners are static and shared by all instances. Each Builder call overwrites the previous
     * listener for every dialog created afterwards.
     */
    private static View.OnClickListener selectLocationListener;
    private static View.OnClickListener yourlocationListener;

    public LocationModeDialog() {

    }


    private static LocationModeDialog newInstance() {
        LocationModeDialog f = new LocationModeDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout_ attributes have no parent
        // to be resolved against.
        return inflater.inflate(R.layout.location_mode, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        AppCompatButton yourLocation = v.findViewById(R.id.sell_button_yourLocation);
        AppCompatButton selectLocation = v.findViewById(R.id.sell_button_choose);

        yourLocation.setOnClickListener(yourlocationListener);
        selectLocation.setOnClickListener(selectLocationListener);
    }

    public static class Builder {
        public Builder() {
        }
        public Builder onLocationDevice(View.OnClickListener listener) {
            yourlocationListener = listener;
            return this;
        }

        public Builder onLocationSelect(View.OnClickListener listener) {
            selectLocationListener = listener;
            return this;
        }

        /**
         * Takes no listeners itself; the dialog reads the static fields only when its view is
         * created.
         */
        public LocationModeDialog create() {
            return LocationModeDialog.newInstance();
        }


    }



}
