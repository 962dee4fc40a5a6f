/*
 * An editable text field that turns typed text into a chosen place with coordinates, and turns a
 * Location back into text. A pause in typing or the keyboard's search action sends the current
 * text to Client's prediction request. Up to five returned descriptions fill a drop-down, and
 * picking one requests that place's details and stores its latitude and longitude in
 * chosenAddress. setLocation and setLocationWithMe reverse-geocode a Location on a background task
 * and fill the text. Every edit clears chosenAddress, so getLocation returns null until a pick or
 * a reverse lookup succeeds again. Failures go to the optional AutocompleteLocationInterface
 * callback.
 */
package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutocompleteLocation extends AppCompatAutoCompleteTextView {
    private static final String TAG = AutocompleteLocation.class.getSimpleName();

    /**
     * Debounce delay in milliseconds, as Timer.schedule reads it: a search runs only after the
     * text has been left unchanged this long.
     */
    private static final int SEARCH_DELAY = 500;
    /**
     * Caps how many predictions reach the drop-down; the rest of the reply is ignored.
     */
    private static final int SEARCH_MAX_RESULT = 5;
    /**
     * Text shorter than this never schedules a search: "a" does nothing, "ab" schedules one.
     */
    private static final int SEARCH_MIN_CHARACTER = 2;

    /**
     * Created in setup with the device's default locale and used only for the
     * coordinate-to-address lookups.
     */
    private Geocoder geocoder;
    /**
     * Holds a place only after a suggestion's details arrive or a reverse lookup succeeds; the
     * text watcher resets it on every edit.
     */
    private Address chosenAddress = null;
    /**
     * Context kept for string resources and the error toasts.
     */
    private Context mContex = null;
    private boolean shouldReiterate = true;

    /**
     * May stay null; every call through it is guarded by a null check.
     */
    protected AutocompleteLocationInterface mCallback;
    /**
     * Starts as DefaultAddressFormatter and must stay non-null, because setLocation calls it
     * without a check.
     */
    protected AddressFormatter mFormatter;

    /**
     * All three constructors store the context and run the same setup, so the view behaves alike
     * whether it is built in code or inflated from XML.
     */
    public AutocompleteLocation(final Context context) {
        super(context);
        mContex = context;
        setup(context);
    }

    public AutocompleteLocation(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContex = context;
        setup(context);
    }

    public AutocompleteLocation(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContex = context;
        setup(context);
    }

    public void setCallback(final AutocompleteLocationInterface newcallback) {
        mCallback = newcallback;
    }

    public void setFormatter(final AddressFormatter newformater) {
        mFormatter = newformater;
    }

    /**
     * Wires the formatter, the geocoder, the keyboard search action and the debounced text
     * watcher; runs once per instance from the constructors.
     */
    private void setup(final Context context) {
        mFormatter = new DefaultAddressFormatter();
        geocoder = new Geocoder(context, Locale.getDefault());

        // set the listener so the search button on soft keyboard triggers the search
        setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; any other action returns false so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchLocations(true);
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });


        addTextChangedListener(new TextWatcher() {
            // Last scheduled debounce timer, kept so the next keystroke can cancel it.
            private Timer timer;

            @Override
            public void afterTextChanged(final Editable s) {
                // Any edit, including one made by setText, drops the previous choice.
                chosenAddress = null;
                if (s.length() >= SEARCH_MIN_CHARACTER) {

                    // A new Timer per edit. onTextChanged runs before afterTextChanged and cancels
                    // the previous timer, so only the last edit in a burst leads to a search.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            // The task runs on the Timer's own thread. The focus check skips
                            // searches for text set after clearFocus, such as text from a reverse
                            // lookup.
                            if (hasFocus()) {
                                searchLocations(true);
                            }
                        }

                    }, SEARCH_DELAY);

                } else {
                    chosenAddress = null;
                }

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Cancels the search still pending from the previous keystroke.
                if (timer != null) {
                    timer.cancel();
                }
            }
        });
    }

    public Geocoder getGeocoder() {
        return geocoder;
    }

    private void hideKeyboard() {
        if (mCallback != null) {
            mCallback.haveToHideKeyboard();
        }
    }

    /**
     * Returns the location of the currently chosen address
     *
     * @return Location, or null if no address is chosen
     */
    public Location getLocation() {
        // The Location has a null provider and carries only latitude and longitude copied from
        // chosenAddress.
        Location location = null;
        if (chosenAddress != null) {
            location = new Location((String) null);
            location.setLatitude(chosenAddress.getLatitude());
            location.setLongitude(chosenAddress.getLongitude());
        }
        return location;
    }

    public void clearLocation() {
        chosenAddress = null;
    }

    /**
     * Show the address name for the given location
     *
     * @param location Location to show
     */
    public void setLocation(final Location location) {

        // The geocoder lookup runs in doInBackground off the main thread, and onPostExecute
        // applies the result back on the main thread.
        new AsyncTask<Location, Void, List<Address>>() {

            @Override
            protected List<Address> doInBackground(final Location... params) {
                try {
                    // Reads the captured location rather than params and asks for at most one
                    // address. An IOException returns null, which onPostExecute reports as a
                    // failed location.
                    return geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final List<Address> listAddress) {
                if (listAddress == null) {
                    if (mCallback != null) {
                        mCallback.onFailedLocation();
                    }
                } else if (listAddress != null) {
                    // An empty result list changes nothing and fires no callback.
                    if (listAddress.size() > 0) {
                        // Focus is cleared before setText, so the search that setText schedules
                        // through the watcher is skipped by the focus check.
                        clearFocus();

                        Address address = listAddress.get(0);
                        String displayName = mFormatter.formatAddress(address);

                        setText(displayName);

                        // Assigned after setText because setText fires the watcher, which nulls
                        // chosenAddress; in the opposite order the choice would be lost at once.
                        chosenAddress = listAddress.get(0);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onFailedLocation();
                    }
                }
            }

        }.execute(location);

    }

    /**
     * Resolve the given location and show the "with me" label instead of its address
     *
     * @param location Location to resolve
     */
    public void setLocationWithMe(final Location location) {
        new AsyncTask<Location, Void, List<Address>>() {

            @Override
            protected List<Address> doInBackground(final Location... params) {
                try {
                    return geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final List<Address> listAddress) {
                if (listAddress == null) {
                    if (mCallback != null) {
                        mCallback.onFailedLocation();
                    }
                } else if (listAddress != null) {
                    if (listAddress.size() > 0) {
                        clearFocus();
                        // Shows the fixed label instead of the formatted address. chosenAddress is
                        // still set afterwards for the same watcher reason as in setLocation.
                        setText(mContex.getString(R.string.with_me));
                        chosenAddress = listAddress.get(0);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onFailedLocation();
                    }
                }
            }
        }.execute(location);
    }

    /**
     * Request place predictions for the current text and show them as suggestions.
     */
    private void searchLocations(final boolean reiterate) {

        // Sends the full current text; the callback below builds the suggestions from the reply.
        Client.getInstance().getPredictionFromGoogleApiClient(this.getText().toString(), new NetworkCallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject result) {
                try {
                    // The reply must hold a "predictions" array whose entries have "place_id" and
                    // "description". A missing key throws JSONException, which is printed and
                    // leaves the drop-down as it was.
                    JSONArray predictions = result.getJSONArray("predictions");
                    List<PlaceLocation> locationList = new ArrayList<>(predictions.length());
                    // Stops at the shorter of the reply and SEARCH_MAX_RESULT; eight predictions
                    // yield five rows.
                    for (int i = 0; i < predictions.length() && i < SEARCH_MAX_RESULT; i++) {
                        JSONObject predictionsJson = predictions.getJSONObject(i);
                        PlaceLocation placeLocation = new PlaceLocation(predictionsJson.getString("place_id"),
                                predictionsJson.getString("description"));
                        locationList.add(placeLocation);
                    }

                    initLocationAutocomplete(locationList);

                    if (reiterate) {
                        shouldReiterate = false;
                    } else {
                        shouldReiterate = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final NetworkError err) {
                // A network failure logs the message and shows a generic toast; the old
                // suggestions stay.
                Log.e(TAG, "Network err,"+" "+err.getMessage());
                Toast.makeText(mContex, mContex.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private JSONObject getAddressFromText(String address) {

        // A one-element array lets the anonymous callback write a result, since captured locals
        // must be effectively final.
        final JSONObject[] object = new JSONObject[1];
        Client.getInstance().getPredictionFromGoogleApiClient(address, new NetworkCallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject result) {
                object[0] = result;
            }

            @Override
            public void onFailure(final NetworkError err) {
                Log.e(TAG, "Network err,"+" "+err.getMessage());
                Toast.makeText(mContex, mContex.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        return object[0];
    }

    /**
     * Pairs a place id with its description. toString returns the description, which is the text
     * ArrayAdapter shows and the text the field takes when a row is picked.
     */
    private class PlaceLocation {
        String desription;
        String placeId;

        PlaceLocation(String placeId, String description) {
            this.desription = description;
            this.placeId = placeId;
        }

        @Override
        public String toString() {
            return desription;
        }
    }

    /**
     * Init the autocomplete view
     *
     * @param locationList list of all locations for the suggestion
     */
    private void initLocationAutocomplete(final List<PlaceLocation> locationList) {
        // Each search replaces the adapter, so the drop-down holds only the latest predictions.
        setAdapter(new ArrayAdapter<PlaceLocation>(getContext(), android.R.layout.simple_dropdown_item_1line, locationList));


        // Opened explicitly so the results appear as soon as they arrive.
        showDropDown();

        // Re-attached on every search together with the new adapter. The picked row is read
        // from the adapter, so filtered rows resolve to the right place.
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                PlaceLocation loc = (PlaceLocation) getAdapter().getItem(position);

                NetworkCallback<JSONObject> addressMethod = new NetworkCallback<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject result) {
                        try {
                            Address address = new Address(Locale.getDefault());
                            // Set the latitude on the Address object:
                            final JSONObject latLng = result.getJSONObject("result")
                                    .getJSONObject("geometry").getJSONObject("location");
                            // Coordinates are read from result.geometry.location; a missing level
                            // throws JSONException and reports a failed location.
                            double lat = latLng.getDouble("lat");
                            double lng = latLng.getDouble("lng");
                            address.setLatitude(lat);
                            address.setLongitude(lng);
                            // This is the value getLocation reads; clearFocus also stops a pending
                            // debounced search from running, through its focus check.
                            chosenAddress = address;
                            clearFocus();
                            hideKeyboard();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mCallback != null) {
                                mCallback.onFailedLocation();
                            }
                        }
                    }

                    @Override
                    public void onFailure(final NetworkError error) {
                        if (mCallback != null) {
                            mCallback.onFailedLocation();
                        }
                    }
                };

                // Requests details for the picked place id; addressMethod stores the coordinates
                // or reports the failure.
                Client.getInstance().getPlaceFromGoogleApiClient(loc.placeId, null, addressMethod);
            }
        });
    }

    public final static class DefaultAddressFormatter implements AddressFormatter {
        /**
         * Format an {@link Address} into a readable {@link String}
         *
         * @param address Address to format
         * @return formated address
         */
        @Override
        public String formatAddress(final Address address) {
            String region = (address.getLocality() != null) ? address.getLocality() : "";
            String addressLine1 = (address.getAddressLine(0) != null) ? address.getAddressLine(0) : "";
            String zip = (address.getPostalCode() != null) ? address.getPostalCode() : "";

            return addressLine1 + " " + zip + " " + region;
        }
    }

    /**
     * Interface to implement when you want to catch request from this lib
     */
    public interface AutocompleteLocationInterface {
        /**
         * Request to hide keyboard
         */
        void haveToHideKeyboard();

        /**
         * Geolocation requested failed, error case
         */
        void onFailedLocation();
    }

    /**
     * Lets callers change how setLocation turns a geocoded Address into text, through
     * setFormatter.
     */
    public interface AddressFormatter {
        /**
         * Format an {@link Address} into a readable {@link String}
         *
         * @param address Address to format
         * @return formated address
         */
        String formatAddress(Address address);
    }
}
