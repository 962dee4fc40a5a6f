package com.nordabex.velvetor.location;

import android.location.Location;
import android.os.Bundle;

public class LocationMapDialog extends MapDialog {

    public static LocationMapDialog newInstance(Location location) {
        // A copy of the caller's location (the dialog moves it in place). A null location becomes
        // an empty Location at 0,0, which onMapManagerReady treats as no position.
        mLocation = location == null ? new Location("") : new Location(location);
        LocationMapDialog locationMapDialog = new LocationMapDialog();
        Bundle args = new Bundle();
        locationMapDialog.setArguments(args);
        return locationMapDialog;
    }

    public void setIsForChat() {
        isForChat = true;
    }
}
