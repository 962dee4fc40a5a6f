package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services on the Robolectric host, which has none: a shadow (declared in
 * src/test/resources/robolectric.properties, so the tests and the start command have it) that
 * reports Play services as installed and up to date. The app's own check (LoginActivity's
 * checkPlayServices) runs unchanged and finds nothing to complain about. Only that public
 * one-argument check is answered: the Play services client libraries' own calls (e.g. Dynamic
 * Links' short links) ask with a minimum version, still find no Play services app and fail as
 * before, so the app's fallbacks run.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
