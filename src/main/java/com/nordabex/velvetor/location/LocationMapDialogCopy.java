package com.nordabex.velvetor.location;

import android.location.Location;
import android.os.Bundle;

public class LocationMapDialogCopy extends MapDialog {

    public static LocationMapDialogCopy newInstance(Location location) {
        // Sets the static location shared with every MapDialog, a copy of the caller's (the
        // dialog moves it in place). A null location becomes an empty Location at 0,0.
        mLocation = location == null ? new Location("") : new Location(location);
        LocationMapDialogCopy locationMapDialogCopy = new LocationMapDialogCopy();
        Bundle args = new Bundle();
        locationMapDialogCopy.setArguments(args);
        return locationMapDialogCopy;
    }
}
