/*
 * Decides, each time the app comes to the foreground, whether Facebook and Firebase data
 * collection may run, and keeps the user's choice in shared preferences. enterForeground switches
 * collection off and may wait up to ten seconds for a GPS fix. continueEnterForeground then
 * applies a stored choice or, when none is stored, checks the SIM country code and then the device
 * position. isCaliforniaGPS reverse-geocodes the position and matches its postal code against a
 * bundled list, falling back once per flow to a server IP check. A Californian result shows a
 * dialog whose buttons store the choice, and decisions are reported through the OnMobileTracking
 * listener.
 */
package com.nordabex.velvetor.CCPA;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.analytics.FirebaseAnalyticsWrapper;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCPAHandler implements VelvetorLocationManager.NotifyLocationChanges, ICCPAHandler, ICCPADialogHandler {
    private static final String TAG = "CCPAHandler";

    /**
     * Cached instance created by getInstance; the fields below keep their state across foreground
     * flows.
     */
    private static CCPAHandler mInstance = null;
    private final String VELVETOR_CCPA_OPTIN = "_ccpa_optin";
    private final String VELVETOR_CCPA_OPTIN_CHOICES = "_ccpa_optin_choices";
    /**
     * The choice is kept in a private preferences file named by VELVETOR_CCPA_OPTIN, under the
     * VELVETOR_CCPA_OPTIN_CHOICES key.
     */
    private final SharedPreferences prefs = VelveTorApplication.getAppContext().getSharedPreferences(VELVETOR_CCPA_OPTIN,
            Context.MODE_PRIVATE);

    /**
     * Set by enterForeground; the dialog buttons, the IP check and continueEnterForeground call
     * it, so those paths need enterForeground to have run first.
     */
    private OnMobileTracking listener;
    private Set<PositionTrakingListener> positionTrakingListeners = new HashSet<>();

    /**
     * Parsed zip list, loaded from the raw resource on first need and reused afterwards.
     */
    private JSONObject californianZipCode = null;

    private Geocoder geocoder = new Geocoder(VelveTorApplication.getAppContext());

    private Location location;

    /**
     * Set by onLocationChange and polled by the countdown ticks to end the wait early.
     */
    private boolean hasReceivedFirstLocation = false;
    /**
     * Once true, later location updates run the California check again while no choice is stored.
     */
    private boolean isEnterForegroundFinished = false;
    /**
     * Lets the IP fallback run at most once per flow; enterForeground resets it.
     */
    private boolean firstTime = true;
    /**
     * Milliseconds, so the countdown waits at most 10 seconds for a first location.
     */
    private final int LOCATION_MANAGER_DELAY = 10000;
    /**
     * Blocks re-entry into enterForeground until resetCanStartFlow clears it.
     */
    private boolean canStartFlow = false;

    private CountDownTimer countDownTimer;
    private AlertDialog alertDialog;

    public static CCPAHandler getInstance() {
        // Creates the instance on the first call and returns the same cached object afterwards.
        if (mInstance == null) {
            synchronized (CCPAHandler.class) {
                mInstance = new CCPAHandler();
            }
        }
        return mInstance;
    }

    public CCPAHandler() {
    }

    @Override
    public void disableUserDataCollection() {
        // Passes "LDU" with zero country and state arguments, and stops advertiser ID collection
        // and automatic event logging.
        FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);

        // Turns analytics off both in the app wrapper and in the Firebase SDK, then turns off
        // Crashlytics.
        FirebaseAnalyticsWrapper.getInstance().setFilter(true);
        FirebaseAnalytics.getInstance(VelveTorApplication.getAppContext()).setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    @Override
    public void enableUserDataCollection() {
        // Reverses the wrapper, analytics and Crashlytics switches set by
        // disableUserDataCollection, and also turns on messaging auto-init.
        FirebaseAnalyticsWrapper.getInstance().setFilter(false);
        FirebaseAnalytics.getInstance(VelveTorApplication.getAppContext()).setAnalyticsCollectionEnabled(true);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    @Override
    public void registerActivePositionTracking(PositionTrakingListener callback) {

    }

    @Override
    public void unregisterActivePositionTracking(PositionTrakingListener callback) {
        positionTrakingListeners.remove(callback);
    }

    @Override
    public OptinChoices getOptinResult() {
        // With nothing stored, the default -1 maps to empty; an unknown stored int would make
        // fromId throw.
        return (prefs == null) ? OptinChoices.empty : OptinChoices.fromId(prefs.getInt(VELVETOR_CCPA_OPTIN_CHOICES, OptinChoices.empty.toInt()));
    }

    private void setOptinResult(OptinChoices optinChoice) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VELVETOR_CCPA_OPTIN_CHOICES, optinChoice.toInt());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getOptinResult sees the new value immediately.
        editor.apply();
    }

    @Override
    public void showCCPADialog() {
        // Repeated location updates can call isCaliforniaGPS again, and this guard keeps a second
        // dialog from stacking on the first.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Client.getInstance().getLastActivityDisplayed());
        // The dialog is not cancelable, so only one of the two buttons closes it, and each button
        // reports, stores and applies its choice.
        builder.setTitle(R.string.CCPA_dialog_title)
                .setMessage(R.string.CCPA_dialog_description)
                .setCancelable(false)
                .setPositiveButton(R.string.CCPA_dialog_enable, (dialog, id) -> {
                    listener.onFinish(true);
                    setOptinResult(OptinChoices.enabled);
                    enableUserDataCollection();
                })
                .setNegativeButton(R.string.CCPA_dialog_disable, (dialog, id) -> {
                    listener.onFinish(false);
                    setOptinResult(OptinChoices.disabled);
                    disableUserDataCollection();
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any close of the dialog ends location updates, because the decision has
                        // been made.
                        VelvetorLocationManager.getInstance().deregisterForLocationUpdates(CCPAHandler.this);
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void enterForeground(OnMobileTracking callback) {
        // A flow that has already started is not restarted until resetCanStartFlow is called.
        if (canStartFlow)
            return;

        listener = callback;
        firstTime = true;
        hasReceivedFirstLocation = false;
        isEnterForegroundFinished = false;
        canStartFlow = true;

        // First thing on enterForeground is to disable data collection
        // until the validation process is complete to ensure that no data is sent
        disableUserDataCollection();

        // Waits for a fix only with fine-location permission and GPS on; otherwise it decides at
        // once from the SIM code or the IP check.
        if (isGpsEnabled()) {
            VelvetorLocationManager.getInstance().registerForLocationUpdates(CCPAHandler.this);
            VelvetorLocationManager.getInstance().startContinuousLocationUpdates();
            // Ticks every 100 ms. For example, a fix that arrives after 2.3 s is seen on the next
            // tick, which cancels the timer and continues; with no fix, the flow continues at the
            // 10 s finish.
            countDownTimer =  new CountDownTimer(LOCATION_MANAGER_DELAY, 100) {
                @Override
                public void onTick(long l) {
                    if (hasReceivedFirstLocation) {
                        cancel();
                        continueEnterForeground();
                    }
                }

                @Override
                public void onFinish() {
                    if (!hasReceivedFirstLocation)
                        continueEnterForeground();
                }
            };
            countDownTimer.start();
        } else {
            continueEnterForeground();
        }
    }

    private void continueEnterForeground() {
        OptinChoices optinChoice = getOptinResult();
        // A stored choice wins over any location check, so location updates are no longer needed.
        if (optinChoice != OptinChoices.empty) {
            VelvetorLocationManager.getInstance().deregisterForLocationUpdates(CCPAHandler.this);
            if (optinChoice == OptinChoices.enabled) {
                listener.onFinish(true);
                enableUserDataCollection();
            } else {
                // Collection stays disabled from enterForeground, so only the listener is told.
                listener.onFinish(false);
            }
        } else {
            // Mobile country code from the configuration; 310 to 316 are United States codes, and
            // 0 means no code is known, so that case also goes to the position check.
            int mcc = VelveTorApplication.getAppContext().getResources().getConfiguration().mcc;
            if (mcc != 0) {
                if (mcc >= 310 && mcc <= 316) {
                    isCaliforniaGPS();
                } else {
                    // Not in the US
                    listener.onFinish(true);
                    enableUserDataCollection();
                }
            } else {
                isCaliforniaGPS();
            }
        }

        // Set even when the GPS check could not decide, so a later onLocationChange can try it
        // again.
        isEnterForegroundFinished = true;
    }

    @Override
    public Boolean isUserInCalifornia() {
        Boolean isInCalifornia = null;
        try {
            // No fix yet means the state cannot be determined.
            if (location == null)
                return null;
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                String countryCode = addresses.get(0).getCountryCode();
                if (countryCode == null)
                    return null;
                // Any country other than the US returns false without reading the zip list.
                if (!countryCode.toLowerCase().equals("us"))
                    return false;

                try {
                    // The postal code must parse as a plain integer: "90210" becomes 90210, while
                    // null or "90210-1234" throws NumberFormatException and leaves the result
                    // null, as does a JSON error.
                    int zipCode = Integer.parseInt(addresses.get(0).getPostalCode());
                    if (californianZipCode == null)
                        californianZipCode = getJsonZipCode();
                    isInCalifornia = validationZipCode(zipCode, californianZipCode);
                } catch (JSONException | NumberFormatException e) { }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Also null when the geocoder returns no address or throws an IOException.
        return isInCalifornia;
    }

    /**
     * Linear scan of the zip_codes array; entries are strings parsed to int, so "02134" and 2134
     * compare equal.
     */
    private boolean validationZipCode(int searchedZipCode, JSONObject zipCodeJsonObj) throws JSONException {
        JSONArray californianZipCodeArray = zipCodeJsonObj.getJSONArray("zip_codes");

        for (int i = 0; i < californianZipCodeArray.length(); i++) {
            int zipCode = Integer.valueOf(californianZipCodeArray.getString(i));
            if (zipCode == searchedZipCode)
                return true;
        }

        return false;
    }

    /**
     * Reads the whole raw resource line by line into one string and parses it as a JSON object
     * that is expected to hold a zip_codes array.
     */
    private JSONObject getJsonZipCode() throws IOException, JSONException {
        InputStream inputStream = VelveTorApplication.getAppContext().getResources()
                .openRawResource(R.raw.californian_zip_code);

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        String receiveString;
        StringBuilder stringBuilder = new StringBuilder();

        receiveString = bufferedReader.readLine();

        while (receiveString != null) {
            stringBuilder.append(receiveString).append("\n");
            receiveString = bufferedReader.readLine();
        }

        inputStream.close();

        return new JSONObject(stringBuilder.toString());
    }

    @Override
    public void onLocationChange(Location location) {
        this.location = location;
        hasReceivedFirstLocation = true;
        // Until continueEnterForeground finishes, the countdown drives the decision; after that,
        // each update runs the check again while no choice is stored.
        if (getOptinResult() == OptinChoices.empty && isEnterForegroundFinished) {
            isCaliforniaGPS();
        }
    }

    /**
     * Only logs; the countdown still continues the flow after 10 s.
     */
    @Override
    public void onLocationFail() {
        // Fail to receive location
        Log.d(TAG, "location fail");
    }

    private boolean isGpsEnabled() {
        // Both fine-location permission and the GPS provider are required, and a network-only
        // provider does not count.
        boolean permissionGranted = ContextCompat.checkSelfPermission(VelveTorApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        LocationManager locationManager = (LocationManager) VelveTorApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return permissionGranted && gpsEnabled;
    }

    private void isCaliforniaIP() {
        // Server IP lookup: true shows the dialog, false opts in, and a failure reports false with
        // collection left disabled.
        Client.getInstance().isCalifornianIP(new NetworkCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    showCCPADialog();
                } else {
                    listener.onFinish(true);
                    enableUserDataCollection();
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                listener.onFinish(false);
            }
        });
    }

    /**
     * Acts on the three outcomes of isUserInCalifornia: null tries the IP check once per flow,
     * true asks the user, and false opts in and stops location updates.
     */
    private void isCaliforniaGPS() {
        Boolean isInCalifornia = isUserInCalifornia();
        if (isInCalifornia == null) {
            if (firstTime) {
                firstTime = false;
                isCaliforniaIP();
            }
        } else {
            if (isInCalifornia) {
                showCCPADialog();
            } else {
                VelvetorLocationManager.getInstance().deregisterForLocationUpdates(CCPAHandler.this);
                listener.onFinish(true);
                enableUserDataCollection();
            }
        }
    }

    /**
     * Must be called before enterForeground can start another flow.
     */
    public void resetCanStartFlow() {
        canStartFlow = false;
    }

    /**
     * Opt-in states with the ints stored in preferences; empty means the user has not answered.
     */
    public enum OptinChoices {
        enabled(1),
        disabled(0),
        empty(-1);

        private int id;

        OptinChoices(int id) {
            this.id = id;
        }

        public int toInt() {
            return this.id;
        }

        public static OptinChoices fromId(int id) {
            switch (id) {
                case 1:
                    return enabled;
                case 0:
                    return disabled;
                case -1:
                    return empty;
                default:
                    throw new IllegalArgumentException("Invalid XTAd type: " + id);
            }
        }
    }

    /**
     * Receives true when data collection may run and false when it stays off.
     */
    public interface OnMobileTracking {
        void onFinish(boolean isOptIn);
    }
}
