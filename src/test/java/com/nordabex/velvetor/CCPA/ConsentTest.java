package com.nordabex.velvetor.CCPA;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appsflyer.AppsFlyerLib;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.analytics.FirebaseAnalyticsWrapper;
import com.nordabex.velvetor.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

/**
 * The CCPA consent that LoginActivity runs decides whether AppsFlyer tracks and whether the app's
 * analytics events reach Firebase Analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Runs both before and after each test, so no singleton from this or an earlier test carries
     * over, for example CCPAHandler with a location already set.
     */
    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    /**
     * The consent flow starts once the location permission has been answered.
     */
    private static ActivityController<LoginActivity> loginAnsweringThePermission() {
        Backend.start();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Delivers the denial straight to the activity's permission callback. The flow must go on
        // without a location from the device.
        login.get().onRequestPermissionsResult(770, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The condition never holds, so this only runs the main looper for 200 ms, letting the
        // consent flow's posted work finish.
        Backend.waitFor(() -> false, 200);
        return login;
    }

    private static boolean logged(String message) {
        // Scans Robolectric's captured log for the FA_LOG tag and needs an exact match of the
        // whole message.
        return ShadowLog.getLogsForTag(FirebaseAnalyticsWrapper.FA_LOG).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    @Config(qualifiers = "mcc222")
    public void outsideTheUsAppsFlyerTracksAndEventsReachAnalytics() {
        // AppsFlyer is stopped first, so a later isStopped of false shows that the consent flow
        // started it again.
        AppsFlyerLib.getInstance().stop(true, RuntimeEnvironment.getApplication());
        ActivityController<LoginActivity> login = loginAnsweringThePermission();
        assertFalse(AppsFlyerLib.getInstance().isStopped());

        // Stopping the activity makes the app log its xt_onstop event. The "logged" suffix means
        // the event went through.
        login.pause().stop();
        assertTrue(logged("xt_onstop logged"));
    }

    @Test
    @Config(qualifiers = "mcc310")
    public void inCaliforniaTheUserWhoDisablesTrackingKeepsAppsFlyerOffAndEventsOut() throws Exception {
        // A position in San Francisco is handed to CCPAHandler directly, as a location update
        // would deliver it.
        Location kept = new Location("gps");
        kept.setLatitude(37.77);
        kept.setLongitude(-122.42);
        CCPAHandler.getInstance().onLocationChange(kept);
        Address address = new Address(Locale.US);
        address.setCountryCode("US");
        address.setPostalCode("94103");
        // The handler's geocoder is private, so it is reached by reflection. Its shadow then
        // answers lookups with this US address and postal code.
        Field geocoder = CCPAHandler.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(CCPAHandler.getInstance())).setFromLocation(Collections.singletonList(address));

        ActivityController<LoginActivity> login = loginAnsweringThePermission();
        String title = login.get().getString(R.string.CCPA_dialog_title);
        // The dialog is picked by its title among all dialogs shown, so any other open dialog is
        // not taken for it.
        AlertDialog consent = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing()
                        && title.contentEquals(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no consent dialog"));
        // The negative button is the user's refusal of tracking. After it, AppsFlyer must be
        // stopped and the opt-in result must be disabled.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.waitFor(() -> false, 200);
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        assertTrue(CCPAHandler.getInstance().getOptinResult() == CCPAHandler.OptinChoices.disabled);

        login.pause().stop();
        assertTrue(logged("xt_onstop filtered"));
    }
}
