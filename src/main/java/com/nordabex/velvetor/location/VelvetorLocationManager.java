/*
 * Finds the user's position through the fused location provider and hands it to observers and
 * one-shot pickers. It falls back through a saved position, a per-country asset, a Google lookup
 * result and a fixed point. Continuous updates flow from the static callback in
 * ContinuousLocationRequest through updateLocationResponse, which saves the fix and notifies the
 * registered NotifyLocationChanges members. Picker flows open a location dialog and keep the
 * caller's callback in a field. The callback is fired and cleared when setLocationFromMap or
 * setLocationFromMapForChat is called. All state lives in one lazily created instance.
 */
package com.nordabex.velvetor.location;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.InfoLocationDialogFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.home.ExploreMapFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the location of users
 * Implements the singleton transcription
 * It can work in two different ways: through observers (registerForLocationUpdates / deregisterForLocationUpdates) or passing callbacks as arguments
 */
public class VelvetorLocationManager {

    /**
     * Used as the fragment tag when the location mode dialog is shown.
     */
    private static final String TAG = VelvetorLocationManager.class.getSimpleName();

    private InfoFragment infoFragment;
    private LocationModeDialog mlocationModeDialog;
    /**
     * Holds the picker callback between opening the map and setLocationFromMap; it is cleared
     * after one use, so each pick reports at most once.
     */
    private VelvetorLocationManager.OnLocationFromDialog mCallback;
    private VelvetorLocationManager.OnLocationFromChat mChatCallback;
    /**
     * Zoom suggested for the map: 8 after a live fix, 5 when getLastKnownLocation had to fall
     * back.
     */
    private float mapZoom = 8f;
    /**
     * Becomes false only when getLastKnownLocation returns a fused-provider fix, so it describes
     * the most recent call to that method.
     */
    private boolean isPositionFake = true;

    public float getMapZoom() {
        return mapZoom;
    }

    public boolean isPositionFake(){
        return isPositionFake;
    }

    /**
     * Volatile so the double-checked lock in getInstance never publishes a half-built instance to
     * another thread.
     */
    private static volatile VelvetorLocationManager mInstance;

    public static VelvetorLocationManager getInstance() {
        if (mInstance == null) {
            synchronized (VelvetorLocationManager.class) {
                if (mInstance == null) {
                    mInstance = new VelvetorLocationManager();
                }
            }
        }
        return mInstance;
    }

    private Location mLastLocation = null;
    /**
     * One shared object that requestFallbackLocation overwrites and returns each time, so callers
     * holding an earlier result see it change.
     */
    private Location mFallbackLocation = new Location("");
    private Location mGoogleAPILocation = null;
    /**
     * Field initializers run before the constructor body, so the application context must exist
     * before getInstance is first called.
     */
    private final Context mContext = VelveTorApplication.getAppContext();
    private boolean isFirstLocation = true;

    /**
     * Client used only for the one-shot last-location query; continuous updates go through
     * fusedLocationProviderClient.
     */
    private FusedLocationProviderClient mLocationClient;

    /**
     * Guards against registering a second continuous request; nothing in this class resets it, so
     * the singleton asks for updates at most once.
     */
    private boolean alreadyStartedRequestLocation = false;
    private int counterLocationNull = 0;

    public interface Callback {
        void onLocation(Location mLocation);

        void onMissingPermission(String permission);
    }

    /**
     * All field initializers, including the two clients and the observer set declared below, have
     * already run when this body executes.
     */
    private VelvetorLocationManager() {
        mLocationClient = new FusedLocationProviderClient(mContext);
        // The Google lookup runs once, and only when no location was ever saved; otherwise
        // mGoogleAPILocation stays null.
        if (getLocationInSharedPreferences() == null)
            requestGooglePlacesApi();
    }

    private final Set<Callback> mObservers = new HashSet<>();

    /**
     * Client that carries the continuous update request started in startContinuousLocationUpdates.
     */
    private final FusedLocationProviderClient fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(mContext);

    /**
     * Builds the high-accuracy request used for continuous updates and, on older devices, checks
     * the location settings as a side effect.
     */
    private LocationRequest createLocationRequest() {

        LocationRequest locationRequest = LocationRequest.create();

        // Both intervals are 5000 ms, so fixes arrive about every 5 seconds and no faster.
        locationRequest.setFastestInterval(5000);
        locationRequest.setInterval(5000);

        // A 5 s interval is always set. Above Marshmallow, updates are also gated by 1 m of
        // movement. Otherwise the settings check may show the system dialog to
        // enable location, which uses request code 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            locationRequest.setSmallestDisplacement(1f);
        else {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            LocationServices.getSettingsClient(this.mContext).checkLocationSettings(builder.build())
                    .addOnFailureListener(Client.getInstance().getLastActivityDisplayed(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            if (exception instanceof ResolvableApiException) {
                                try {
                                    ((ResolvableApiException) exception).startResolutionForResult(Client.getInstance().getLastActivityDisplayed(), 0);
                                } catch (IntentSender.SendIntentException sendEx) {
                                }
                            }
                        }
                    });

        }

        // Priority is set after either branch, so it applies to the request on every API level.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    /**
     * Get the last known location of the user continuously.
     */
    public void startContinuousLocationUpdates() {
        // The static callback must be in place before updates are requested, because each
        // ContinuousLocationRequest instance reads it when a result arrives.
        ContinuousLocationRequest.setCallback(new ContinuousRequestCallback() {
            @Override
            public void onContinuousRequestObtained(Location location) {
                updateLocationResponse(location);
            }

            @Override
            public void onLocationAvailabilityChange(LocationAvailability locAvailability) {
                if (!locAvailability.isLocationAvailable()) {
                    notifySubscribersForLocationFailure();
                }
            }
        });

        // Below Lollipop only one last-known fix is fetched; a null result there counts as a
        // failure through updateLocationResponse.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getFusedLastLocation(new Callback() {
                @Override
                public void onLocation(Location mLocation) {
                    updateLocationResponse(mLocation);
                }

                @Override
                public void onMissingPermission(String permission) {
                    notifySubscribersForLocationFailure();
                }
            });
        } else if (ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && !alreadyStartedRequestLocation) {
            alreadyStartedRequestLocation = true;
            fusedLocationProviderClient.requestLocationUpdates(createLocationRequest(), new ContinuousLocationRequest(), Looper.getMainLooper());
        }
    }

    /**
     * Single entry point for new fixes: null turns into a failure notice, otherwise the fix
     * becomes mLastLocation, is saved, then broadcast, in that order so getLastKnownLocation
     * already returns it when observers run.
     */
    private void updateLocationResponse(Location location) {
        if (location == null) {
            notifySubscribersForLocationFailure();
        } else {
            mLastLocation = location;
            saveLocationInSharedPreference();
            notifySubscribersForLocationUpdates(location);
        }
    }

    /**
     * Adapts play-services location results to the static ContinuousRequestCallback shared by all
     * instances.
     */
    private static class ContinuousLocationRequest extends LocationCallback {

        static ContinuousRequestCallback callback = null;

        public ContinuousLocationRequest() {
            super();
        }

        public static void setCallback(ContinuousRequestCallback listner) {
            callback = listner;
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            List<Location> locationList = locationResult.getLocations();
            // Only the first location of a batch is used; empty batches are ignored.
            if (locationList.size() > 0) {
                // The map fragment gets the fix before the manager's own callback runs.
                ExploreMapFragment.setMyLocation(locationList.get(0));
                callback.onContinuousRequestObtained(locationList.get(0));
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            // Only the change to unavailable is forwarded; a return to available produces no call.
            if (!locationAvailability.isLocationAvailable()) {
                callback.onLocationAvailabilityChange(locationAvailability);
            }
        }
    }

    public interface ContinuousRequestCallback {
        void onContinuousRequestObtained(Location location);

        void onLocationAvailabilityChange(LocationAvailability locAvailability);
    }

    /**
     * Observers
     */

    public interface NotifyLocationChanges {
        void onLocationChange(Location loc);

        void onLocationFail();
    }

    private final Set<NotifyLocationChanges> registeredMembers = new HashSet<>();

    /**
     * Membership is by equals and hashCode of the set, so registering the same member twice has no
     * effect.
     */
    public void registerForLocationUpdates(final NotifyLocationChanges member) {
        if (registeredMembers != null && !registeredMembers.contains(member)) {
            synchronized (registeredMembers) {
                registeredMembers.add(member);
            }
        }
    }

    public void deregisterForLocationUpdates(final NotifyLocationChanges member) {
        if (registeredMembers.contains(member)) {
            synchronized (registeredMembers) {
                registeredMembers.remove(member);
            }
        }
    }

    /**
     * Sends whatever getLastKnownLocation yields, which may be a fallback position, and resets
     * mapZoom and isPositionFake as a side effect.
     */
    public void sendUpdateLocation(){
        Location myLastLocation = VelvetorLocationManager.getInstance().getLastKnownLocation();
        Client.getInstance().updateMyPosition(myLastLocation);
    }

    private void notifySubscribersForLocationUpdates(final Location loc) {
        // A live fix restores the default zoom that getLastKnownLocation lowers to 5 for
        // fallbacks.
        mapZoom = 8f;
        if (registeredMembers != null && registeredMembers.size() > 0) {
            synchronized (registeredMembers) {
                MainActivity foreground = null;
                for (NotifyLocationChanges member : registeredMembers) {
                    member.onLocationChange(loc);
                    // A MainActivity observer hears only one update: it is noted during the loop
                    // and dropped afterwards.
                    if (member instanceof MainActivity) {
                        foreground = (MainActivity) member;
                    }
                }

                // Removal waits until after the loop because changing a HashSet while iterating it
                // throws ConcurrentModificationException; if several MainActivity members exist,
                // only the last one seen is removed.
                if (foreground != null)
                    registeredMembers.remove(foreground);
            }
        }
    }

    public void removeAllObserversForLocationUpdates() {
        registeredMembers.clear();
    }

    /**
     * Failure notices go to every registered member and, unlike updates, remove nobody.
     */
    private void notifySubscribersForLocationFailure() {
        if (registeredMembers != null && registeredMembers.size() > 0) {
            for (NotifyLocationChanges member : registeredMembers) {
                member.onLocationFail();
            }
        }
    }


    /**
     * Callback
     */

    private void getFusedLastLocation(final Callback callback) {
        // The task result can be null when the provider holds no cached fix; the callback receives
        // it as is.
        mLocationClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        Location loc = task.getResult();
                        callback.onLocation(loc);
                    }
                });
    }

    /**
     * Fallback procedure to obtain user location
     *
     * Strategy:
     *
     *  > Get last location in SharedPreferences
     *  > Fallback JSON
     *  > Get location from Google API
     *  > Punto fisso
     *
     */
    public Location getLastKnownLocation() {
        // Preset to false for the fused path and switched to true below as soon as a fallback is
        // needed.
        isPositionFake = false;

        if (mLastLocation != null) { // FusedLocation is the best
            return mLastLocation;
        }

        // From here on every return is a fallback, so the zoom is widened and the position is
        // flagged as fake.
        mapZoom = 5f;
        isPositionFake = true;

        // Order of fallbacks: saved preference, then asset per country, then the Google lookup,
        // then a fixed point; the first non-null wins.
        Location sharedLoc = getLocationInSharedPreferences();
        if (sharedLoc != null) {
            return sharedLoc;
        }

        Location fbLoc = requestFallbackLocation();
        if (fbLoc != null) {
            return fbLoc;
        }

        // This object is set only when a Google lookup succeeds, so the fixed point below is used
        // whenever no lookup result is available.
        if (mGoogleAPILocation != null) {
            return mGoogleAPILocation;
        } else {
            // A fresh Location with an empty provider name is built on each call, so callers may
            // change it freely.
            Location fixedLocation = new Location("");
            fixedLocation.setLatitude(37.090240);
            fixedLocation.setLongitude(-95.712891);

            return fixedLocation;
        }
    }

    /**
     * Offers two routes: device location, after a permission and GPS check and a confirmation
     * screen, or manual map picking; the callback's boolean is true for the first and false for
     * the second.
     */
    public LocationModeDialog setOnLocationFromDialog(FragmentManager fragmentManager, final VelvetorLocationManager.OnLocationFromDialog callback) {
        final String info_body = mContext.getText(R.string.position_with_me_description) + "www.company.example/help-desk.html";
        mlocationModeDialog = new LocationModeDialog.Builder().onLocationDevice(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Blocks the device route when both fine and coarse permission are missing or GPS
                // is off; one granted permission is enough.
                if ((ActivityCompat.checkSelfPermission(VelveTorApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                 ActivityCompat.checkSelfPermission(VelveTorApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                 !GPSBroadcastReceiver.isGPSEnabled()){
                    DialogFragment permissionDialog = showDialogLocationPermissionDenied(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    });
                    permissionDialog.show(fragmentManager, permissionDialog.getTag());
                    // The mode dialog is dismissed on both branches, so only the follow-up dialog
                    // stays visible.
                    mlocationModeDialog.dismiss();
                }
                else {
                    mlocationModeDialog.dismiss();
                    View.OnClickListener onConfirmClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The confirmed position comes from getLastKnownLocation, so it can
                            // still be a fallback when no live fix exists.
                            callback.locationFromDialog(getLastKnownLocation(),true);
                            infoFragment.dismiss();
                        }
                    };

                    infoFragment = InfoFragment.newInstance(mContext.getString(R.string.position_with_me_title),
                            info_body,
                            null,
                            onConfirmClick,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    infoFragment.dismiss();
                                }
                            },
                            mContext.getString(R.string.confirm),
                            mContext.getString(R.string.not_now),
                            true,
                            null);

                    infoFragment.setPartialBodyClickable("www.company.example/help-desk.html", "www.company.example/help-desk.html");
                    infoFragment.show(fragmentManager, getClass().getName());
                }
            }
        }).onLocationSelect(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mlocationModeDialog.dismiss();
                // The callback is stored only on this branch, because the map picker reports later
                // through setLocationFromMap.
                mCallback = callback;
                pickerMode();
            }
        }).create();
        mlocationModeDialog.show(fragmentManager, TAG);
        return mlocationModeDialog;
    }

    /**
     * Opens the map at the given location; the pick comes back through setLocationFromMap with
     * false as the provider flag.
     */
    public void setOnLocationFromProfile(Location location, MainActivity mainActivity,OnLocationFromDialog callback) {
        mCallback = callback;
        pickerModeWithoutDialog(mainActivity, location);
    }

    /**
     * Chat picks use their own callback field, so a pending profile or dialog pick is not
     * overwritten.
     */
    public void setOnLocationFromChat(MainActivity mainActivity, VelvetorLocationManager.OnLocationFromChat callback) {
        mChatCallback = callback;
        pickerModeWithoutDialogForChat(mainActivity);
    }

    private void pickerModeWithoutDialogForChat(MainActivity mainActivity){

        // Centers the chat picker on the best position getLastKnownLocation can give.
        LocationMapDialog locationMapDialog = LocationMapDialog.newInstance(getLastKnownLocation());
        locationMapDialog.setIsForChat();
        locationMapDialog.show(mainActivity.getSupportFragmentManager(), locationMapDialog.getClass().getSimpleName());
    }

    private void pickerModeWithoutDialog(MainActivity mainActivity, Location location){
        LocationMapDialog locationMapDialog = LocationMapDialog.newInstance(location);
        locationMapDialog.show(mainActivity.getSupportFragmentManager(), locationMapDialog.getClass().getSimpleName());
    }

    /**
     * Shows the picker on the activity last reported by the client; the cast assumes it is an
     * AppCompatActivity.
     */
    private void pickerMode() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) Client.getInstance().getLastActivityDisplayed();
        LocationMapDialogCopy locationMapDialog = LocationMapDialogCopy.newInstance(getLastKnownLocation());
        locationMapDialog.show(appCompatActivity.getSupportFragmentManager(), locationMapDialog.getClass().getSimpleName());
    }

    /**
     * Without a pending callback the pick is dropped; otherwise it is delivered once and cleared.
     */
    public void setLocationFromMap(Location location) {
        if (mCallback == null)
            return;

        mCallback.locationFromDialog(location, false);
        mCallback = null;
    }

    /**
     * Passes the chosen zoom with the location, then clears the chat callback so repeated calls
     * are ignored.
     */
    public void setLocationFromMapForChat(Location location, Float zoom) {
        if (mChatCallback == null)
            return;

        mChatCallback.locationForChat(location, zoom);
        mChatCallback = null;
    }

    /**
     * Static constants
     */

    public static final int MAP_SELECT_LOCATION_ACTIVITY_CODE = 639;

    /**
     * SharedPreferences operations
     */

    private void saveLocationInSharedPreference() {
        // Stored as strings and written with apply, so the save is asynchronous and does not block
        // the main thread.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        pref.edit()
                .putString("__last_known_location_lat", String.valueOf(mLastLocation.getLatitude()))
                .putString("__last_known_location_lon", String.valueOf(mLastLocation.getLongitude())).apply();

    }

    /**
     * Returns null unless both keys exist; a position with only one saved coordinate is treated as
     * missing.
     */
    private Location getLocationInSharedPreferences() {
        Location location = new Location("");
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VelveTorApplication.getAppContext());
        if (sharedPref.contains("__last_known_location_lat") && sharedPref.contains("__last_known_location_lon")) {
            // The string path is tried first; values saved as floats make getString throw and fall
            // into the catch.
            try {
                // Values may be stored as float instead of string, in which case a class cast exception is thrown
                Float lat = Float.valueOf(sharedPref.getString("__last_known_location_lat", "0f"));
                Float lng = Float.valueOf(sharedPref.getString("__last_known_location_lon", "0f"));
                location.setLatitude(lat);
                location.setLongitude(lng);
            } catch (ClassCastException cast) {
                // Float-typed entries are read directly, with 0 as an unused default because both
                // keys were checked to exist.
                location.setLatitude(sharedPref.getFloat("__last_known_location_lat", 0f));
                location.setLongitude(sharedPref.getFloat("__last_known_location_lon", 0f));
            }
            return location;
        }
        return null;
    }

    /**
     * Fallback procedure - uses the JSON in the assets
     */

    public Location requestFallbackLocation() {
        //Get a predefined position based on the country of the device's locale
        String locale = Locale.getDefault().getCountry();
        // The asset is read and parsed again on every call; a read or parse error returns null and
        // the chain moves on.
        JSONObject loadedJSON = loadJSONFromAsset();

        if (loadedJSON == null) {
            return null;
        }
        try {
            // The device locale's country code picks the entry; for example a locale with country
            // FR reads the object under the key FR, and a missing key throws JSONException, which
            // ends in null.
            JSONObject country_json = (JSONObject) loadedJSON.get(locale);

            // Coordinates are written into the shared mFallbackLocation rather than a new object.
            mFallbackLocation.setLatitude(country_json.getDouble("lat"));
            mFallbackLocation.setLongitude(country_json.getDouble("lng"));

            return mFallbackLocation;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Google Place API procedure - looks up the device's country through Google API
     */

    private void requestGooglePlacesApi() {
        // Two-step lookup: the device's country display name is sent for predictions, then the
        // first prediction's place is fetched for its geometry.
        Client.getInstance().getPredictionFromGoogleApiClient(Locale.getDefault().getDisplayCountry(), new NetworkCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A missing predictions array throws JSONException and leaves the lookup
                    // result null.
                    JSONArray predictions = result.getJSONArray("predictions");

                    // With no predictions nothing is requested, and mGoogleAPILocation stays
                    // null.
                    if (predictions.length() > 0) {
                        // Only the first prediction is used, so the result depends on the
                        // service's ranking.
                        JSONObject prediction = (JSONObject) predictions.get(0);
                        String placeID = prediction.getString("place_id");
                        List<String> fields = new ArrayList<>(1);
                        fields.add("geometry");

                        Client.getInstance().getPlaceFromGoogleApiClient(placeID, fields, new NetworkCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                try {
                                    // Only the geometry field was requested, and the coordinates
                                    // are read from result, then geometry, then location.
                                    JSONObject geometry = result.getJSONObject("result").optJSONObject("geometry");
                                    JSONObject location = geometry.getJSONObject("location");

                                    Location googleLoc = new Location("");
                                    googleLoc.setLatitude(location.getDouble("lat"));
                                    googleLoc.setLongitude(location.getDouble("lng"));
                                    // This callback is the only place that sets the lookup result;
                                    // every error path sets it to null.
                                    mGoogleAPILocation = googleLoc;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mGoogleAPILocation = null;
                                }
                            }

                            @Override
                            public void onFailure(NetworkError err) {
                                mGoogleAPILocation = null;
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mGoogleAPILocation = null;
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                mGoogleAPILocation = null;
            }
        });
    }

    private JSONObject loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = VelveTorApplication.getAppContext().getAssets().open("fallback_locations.json");
            // available is used as the size and one read fills the buffer before the bytes are
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface OnLocationFromDialog {
        void locationFromDialog(Location location, boolean bGPSProvider);
    }

    public interface OnLocationFromChat {
        void locationForChat(Location location, Float zoom);
    }

    /**
     * Only builds the dialog; the caller must show it, and a null listener is allowed and skipped.
     */
    public DialogFragment showDialogLocationPermissionDenied(DialogInterface.OnDismissListener dismissListener){
        InfoLocationDialogFragment infoDialog = InfoLocationDialogFragment.Companion.newInstance();
        if(dismissListener != null)
            infoDialog.setOnDismissListener(dismissListener);
        return infoDialog;
    }
}
