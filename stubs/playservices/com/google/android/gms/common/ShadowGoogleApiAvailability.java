package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services on the Robolectric host, which has none: a shadow (declared in
 * src/test/resources/robolectric.properties, so the tests and the start command have it) that
 * reports Play services as installed and up to date. The app's own check (LoginActivity's
 * checkPlayServices) runs unchanged and finds nothing to complain about.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
