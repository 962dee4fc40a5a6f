/*
 * Hosts a Google map inside a full-screen dialog where the user pans to a spot and saves it.
 * onViewCreated wires a MapManager to the child map fragment. Once MapManager reports the map
 * ready, the camera moves to the static mLocation and the save and close buttons get their
 * listeners. Each time the camera settles, the centre is reverse-geocoded, the first address line
 * is shown on mButton and mLocation is moved in place. The autocomplete field moves the camera
 * directly, and onDestroy removes the map fragment and clears the map.
 */
package com.nordabex.velvetor.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTCluster;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.home.MapManager;
import com.nordabex.velvetor.ui.sell.SellActivity;
import com.nordabex.velvetor.ui.view.AutocompleteLocation;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

import java.io.IOException;
import java.util.List;

/**
 * Full-screen map picker. When the camera stops, its centre is reverse-geocoded into the button
 * text and into mLocation, and save passes that location to VelvetorLocationManager.
 */
public class MapDialog extends DialogFragment implements MapManager.MapManageCallback, AutocompleteLocation.AutocompleteLocationInterface {


    /**
     * fragment
     */
    private SupportMapFragment mapFragment;
    /**
     * save selection
     */
    protected TextView saveButton;
    /**
     * close fragment without save
     */
    protected TextView closeButton;

    /**
     * Static, so every MapDialog and subclass shares one location; a subclass's newInstance
     * replaces it, and onCameraIdle updates it in place.
     */
    protected static Location mLocation;
    protected AutocompleteLocation autocompleteLocation;
    /**
     * Margin in pixels applied on all four sides of the relocated my-position button.
     */
    protected final int MARGIN_MAP_MY_POSITION_BUTTON = 10;
    protected MapManager mMapManager;
    protected XTAppCompatImageView fab;

    protected AppCompatButton mButton;
    private boolean isFirstTime = true;
    /**
     * When true, save also passes the camera zoom to the chat variant of the location manager.
     */
    protected boolean isForChat = false;

    public MapDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_selection_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        saveButton = v.findViewById(R.id.selection_map_save);
        closeButton = v.findViewById(R.id.selection_map_close);
        mButton = v.findViewById(R.id.selection_map_button);
        fab = v.findViewById(R.id.selection_map_fab);
        autocompleteLocation = v.findViewById(R.id.selection_map_autocomplete);
        autocompleteLocation.setCallback(this);

        // The map manager is built on the last activity Client reports, cast to FragmentActivity,
        // rather than on getActivity().
        FragmentActivity activity =(FragmentActivity) Client.getInstance().getLastActivityDisplayed();

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.selection_map);
        mMapManager = new MapManager(activity, fab, mapFragment);
        mMapManager.setCallback(this);
        // getMapAsync calls MapManager back when the map is ready. The save and close listeners
        // are only attached in onMapManagerReady, so before then those buttons do nothing.
        mapFragment.getMapAsync(mMapManager);

        moveMapMyPositionButton(mapFragment, MARGIN_MAP_MY_POSITION_BUTTON);

        // The my-position button is shown only when fine or coarse location permission is granted
        // and the GPS provider is on. This is checked once, when the view is created.
        if ((ActivityCompat.checkSelfPermission(VelveTorApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(VelveTorApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && GPSBroadcastReceiver.isGPSEnabled()) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // Only MainActivity and SellActivity supply a fragment manager; any other host leaves
            // it null and the map fragment is not removed through it.
            FragmentManager fragmentManager = getActivity() instanceof MainActivity
                    ? ((MainActivity) getActivity()).getSupportFragmentManager()
                    : null;
            if (getActivity() instanceof SellActivity) {
                fragmentManager = ((SellActivity) getActivity()).getSupportFragmentManager();
            }
            if (fragmentManager != null && mapFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(mapFragment);
                ft.commit();
            }
        }
        mapFragment = null;
        mMapManager.clearGoogleMap();
    }

    @Override
    public void onMapManagerReady() {
        // Only a zero in both coordinates counts as no location, which keeps the current
        // camera target and applies only the zoom.
        if (mLocation.getLatitude() != 0 || mLocation.getLongitude() != 0) {
            mMapManager.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(
                            mLocation.getLatitude(),
                            mLocation.getLongitude()),
                    mMapManager.getZoom()));
        } else {
            mMapManager.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                    mMapManager.getGoogleMap().getCameraPosition().target,
                    mMapManager.getZoom()));
        }

        // Save passes the shared mLocation, which holds the last centre that geocoded to an
        // address, not necessarily the current camera target.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isForChat) {
                    VelvetorLocationManager.getInstance()
                            .setLocationFromMapForChat(mLocation,
                                    mMapManager.getGoogleMap().getCameraPosition().zoom);
                }
                else {
                    VelvetorLocationManager.getInstance().setLocationFromMap(mLocation);
                }
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onClusterClick(XTCluster cluster) {
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onCameraMoving() {

    }

    @Override
    public void onCameraIdle() {
        if (mButton != null) {
            LatLng position = mMapManager.getGoogleMap().getCameraPosition().target;
            try {
                // Asks for at most one address. The call blocks while the lookup runs, and its
                // IOException is only logged, leaving the button text and mLocation unchanged.
                List<Address> addresses = mMapManager.getGeocoder().getFromLocation(position.latitude, position.longitude, 1);
                // Only a result with a first address line updates mLocation and enables save, so a
                // centre with no address keeps the previous position and text.
                if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                    mButton.setText(addresses.get(0).getAddressLine(0));
                    mLocation.setLatitude(position.latitude);
                    mLocation.setLongitude(position.longitude);
                    saveButton.setEnabled(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void haveToHideKeyboard() {
        LatLng latLng = new LatLng(autocompleteLocation.getLocation().getLatitude(),
                autocompleteLocation.getLocation().getLongitude());
        // newLatLng changes only the target, keeping the user's zoom.
        mMapManager.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLng(latLng));

        hideKeyboard();
    }

    @Override
    public void onFailedLocation() {
        Toast.makeText(getActivity(), getString(R.string.impossible_location), Toast.LENGTH_SHORT).show();
    }

    protected void moveMapMyPositionButton(final SupportMapFragment mapFragment, final int margin) {
        try {
            // Finds the map's my-position button through numeric view ids inside the map
            // fragment's view. If any lookup returns null, the NullPointerException is swallowed
            // and the button stays where it was.
            View view = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

            // position on right bottom
            int[] rules = rlParams.getRules();
            // getRules is indexed by verb, so removing each index clears every rule before the two
            // bottom-right alignments are added.
            for (int i = 0; i < rules.length; i++) {
                rlParams.removeRule(i);
            }
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlParams.setMargins(margin, margin, margin, margin);
        } catch (NullPointerException e) {
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done and the autocomplete keeps focus.
        if (inputManager != null && getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            autocompleteLocation.clearFocus();
        }
    }

    @Override
    public int getTheme() {
        // Applies the full-screen style to the dialog window.
        return R.style.FullScreenDialog;
    }

}
