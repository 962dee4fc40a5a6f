/*
 * Drives a Google Map that shows clusters as count-labelled markers and forwards map events to a
 * MapManageCallback. When the map is ready, it sets style, zoom limits, gestures and listeners,
 * then moves the camera to the last known position. It also hides the built-in location button
 * behind a custom fab, subscribes to location updates and creates a Geocoder. addClustersOnMap
 * keeps mDataMarkers, a marker-to-cluster list, in step with fresh cluster data; click and
 * deselect logic uses that list to swap a single marker between the normal and selected icon.
 * onMapReady must have run before addClustersOnMap or getBounds, because both use mMap directly.
 */
package com.nordabex.velvetor.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.location.GPSBroadcastReceiver;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.XTCluster;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class MapManager implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener {

    private static final String TAG = "MapManager";

    /**
     * ZOOM is used for a real position; ZOOM_HARDCODE, wider at 5, is used when the location
     * manager reports a fake position.
     */
    public static final float ZOOM = 8;
    public static final float ZOOM_HARDCODE = 5;

    private Context mContext;
    /**
     * Static, so every instance shares it; the constructor of any instance and clearGoogleMap
     * overwrite it for all of them.
     */
    private static SupportMapFragment mapFragment;
    private XTAppCompatImageView fab;

    private GoogleMap mMap;

    private MapManageCallback mCallback;
    /**
     * The marker currently shown with the selected icon and raised z-index.
     */
    private Marker mMarkerSelected;
    private Marker lastOpened;
    /**
     * Stays null until onMapReady has run.
     */
    private Geocoder geocoder;


    public interface MapManageCallback {

        void onMapClick(LatLng latLng);

        void onClusterClick(XTCluster cluster);

        void onCameraMoving();

        void onCameraIdle();

        void onMapManagerReady();

    }

    /**
     * Pairs each marker placed on the map with the cluster it displays; lookups scan it linearly.
     */
    private ArrayList<Pair<Marker, XTCluster>> mDataMarkers = new ArrayList<>();
    /**
     * Becomes true only after initMap has run inside onMapReady.
     */
    public boolean isMapReady = false;
    private View locationButton;

    public MapManager(Context context, XTAppCompatImageView fab, SupportMapFragment mapFragment) {

        mContext = context;
        MapManager.mapFragment = mapFragment;
        this.fab = fab;
    }

    public void setCallback(MapManageCallback callback) {
        mCallback = callback;
    }

    public Geocoder getGeocoder() {
        return geocoder;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mContext, R.raw.map_style_json));

        // Allows zoom levels 0 to 24.
        mMap.setMinZoomPreference(0f);
        mMap.setMaxZoomPreference(24f);

        // With rotation and tilt disabled, the map stays north-up and flat.
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveListener(this);

        initMap();
        isMapReady = true;
        getSyncPosition();
        geocoder = new Geocoder(mContext);
    }

    public void initMap() {

        // Does nothing once clearGoogleMap has nulled the shared fragment, or before the
        // fragment's view exists.
        if (mapFragment != null && mapFragment.getView() != null) {
            LatLng myPosition;
            Location lastLocation = VelvetorLocationManager.getInstance().getLastKnownLocation();

            // Falls back to ExploreMapFragment's stored position when the location manager has no
            // fix.
            if (lastLocation == null) {
                myPosition = ExploreMapFragment.getMyLocationLatLng();
            } else {
                myPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }

            mMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            myPosition,
                            VelvetorLocationManager.getInstance().getMapZoom()));


            // Fires after the initial camera move, so the callback sees the starting viewport.
            if (mCallback != null) {
                mCallback.onMapManagerReady();
            }


            // Requires both fine and coarse permission before the my-location layer is enabled.
            boolean isAllowedLocation = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (isAllowedLocation) {
                mMap.setMyLocationEnabled(true);
            }

            // Get Android's native location button, hide it and use a custom one
            locationButton = ((View) mapFragment.getView().findViewById(1).getParent()).findViewById(2);

            if (locationButton != null) {
                locationButton.setVisibility(View.GONE);
            }

            // Elevation is in pixels; the white circle background stands in for the hidden
            // built-in button.
            fab.setElevation(10);
            fab.setBackgroundResource(R.drawable.circle_white);

            // Every click first forwards to the built-in location button when it was found, then
            // branches on which fab was tapped.
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (locationButton != null) {
                        locationButton.callOnClick();
                    }
                    switch (v.getId()) {
                        case R.id.home_map_fab:
                            // Here either permission is enough, unlike the check that enables the
                            // my-location layer.
                            boolean permissionLocationGranted = ActivityCompat.checkSelfPermission(VelveTorApplication.getAppContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                    ActivityCompat.checkSelfPermission(VelveTorApplication.getAppContext(),
                                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                            // With permission, GPS on and a real position, the forwarded built-in
                            // click handles recentering, so nothing more is done.
                            if (permissionLocationGranted && GPSBroadcastReceiver.isGPSEnabled() && !VelvetorLocationManager.getInstance().isPositionFake()) {
                                return;
                            }
                            Location lastPosition = VelvetorLocationManager.getInstance().getLastKnownLocation();
                            LatLng lastPositionLatLng = new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude());
                            // Otherwise the camera jumps to the last known position, zoom 5 for a
                            // fake position and 8 for a real one.
                            getGoogleMap().moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            lastPositionLatLng,
                                            VelvetorLocationManager.getInstance().isPositionFake() ? ZOOM_HARDCODE : ZOOM
                                    )
                            );
                            // A permission-denied dialog is then shown on the most recently
                            // displayed activity, with a dismiss listener that does nothing.
                            DialogFragment dialog = VelvetorLocationManager.getInstance().showDialogLocationPermissionDenied(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                            dialog.show(((AppCompatActivity) Client.getInstance().getLastActivityDisplayed()).getSupportFragmentManager(), dialog.getTag());
                            break;
                        // The selection fab only recenters, at zoom 5, when the position is fake.
                        case R.id.selection_map_fab:
                            if (!VelvetorLocationManager.getInstance().isPositionFake()) {
                                return;
                            }
                            Location last = VelvetorLocationManager.getInstance().getLastKnownLocation();
                            LatLng lastLatLng = new LatLng(last.getLatitude(), last.getLongitude());
                            getGoogleMap().moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            lastLatLng,
                                            ZOOM_HARDCODE
                                    )
                            );
                            break;
                        default:
                            break;
                    }
                }
            });

            // Without either location permission, setup ends here. Otherwise, if the active root
            // fragment is an ExploreFragment, the first ExploreListFragment among its children is
            // asked to rebuild its list.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Activity currentActivity = Client.getInstance().getLastActivityDisplayed();
            if (currentActivity instanceof MainActivity) {
                RootFragment currentRootFragment = ((MainActivity) currentActivity).getActive();
                if (currentRootFragment instanceof ExploreFragment) {
                    List<Fragment> fragments = currentRootFragment.getChildFragmentManager().getFragments();
                    for (Fragment fragment: fragments) {
                        if (fragment instanceof ExploreListFragment) {
                            ((ExploreListFragment) fragment).initList();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each update stores the location manager's last known location in ExploreMapFragment rather
     * than the location passed in; failures are ignored. Runs on every onMapReady.
     */
    public void getSyncPosition() {
        final VelvetorLocationManager lm = VelvetorLocationManager.getInstance();
        lm.registerForLocationUpdates(new VelvetorLocationManager.NotifyLocationChanges() {
            @Override
            public void onLocationChange(Location location) {
                ExploreMapFragment.setMyLocation(lm.getLastKnownLocation());
            }

            @Override
            public void onLocationFail() {

            }
        });
    }


    @Override
    public boolean onMarkerClick(final Marker marker) {

        XTCluster cluster = getClusterFromMarker(marker);

        if (cluster != null && mCallback != null) {
            mCallback.onClusterClick(cluster);
        }

        // The previous marker is restored only while it is still tracked in mDataMarkers.
        if (mMarkerSelected != null && getClusterFromMarker(mMarkerSelected) != null) {
            mMarkerSelected.setIcon(getIconForCluster(String.valueOf(getClusterFromMarker(mMarkerSelected).doc_count)));
            mMarkerSelected.setZIndex(0.0f);
        }
        marker.setZIndex(1.0f);
        marker.setIcon(getIconForClusterSelected(String.valueOf(cluster.doc_count)));
        mMarkerSelected = marker;

        return true;
    }

    @Override
    public void onMapClick(LatLng point) {
        if (mCallback != null) {
            mCallback.onMapClick(point);
        }

        if (mMarkerSelected != null && getClusterFromMarker(mMarkerSelected) != null) {
            mMarkerSelected.setIcon(getIconForCluster(String.valueOf(getClusterFromMarker(mMarkerSelected).doc_count)));
            mMarkerSelected.setZIndex(0.0f);
        }
    }

    @Override
    public void onCameraMove() {

        if (mCallback != null) {
            mCallback.onCameraMoving();
        }
        deselectLastClickedMarker();
    }

    @Override
    public void onCameraIdle() {

        if (mCallback != null) {
            mCallback.onCameraIdle();
        }
    }

    /**
     * Also nulls the shared fragment, so later initMap calls do nothing; mDataMarkers is left as
     * it is.
     */
    public void clearGoogleMap() {
        mMap = null;
        mapFragment = null;
    }

    /**
     * mMap.clear removes every marker, so the pair list is emptied too, keeping lookups from
     * returning removed markers.
     */
    public void clearMarkers() {
        if (mMap != null) {
            mMap.clear();
        }
        mDataMarkers.clear();
    }

    /**
     * Reads the visible region of the current camera; requires mMap to be set.
     */
    public LatLngBounds getBounds() {
        return mMap.getProjection().getVisibleRegion().latLngBounds;
    }

    /**
     * Updates markers by cluster key instead of redrawing all of them. Example: the map shows A
     * with 3 and B with 5, and the new data is B with 5 and C with 2. A is removed because it is
     * missing, B is kept, and C is added. If B had come back with 6, it would be removed and
     * re-added with a new icon.
     */
    public void addClustersOnMap(List<XTCluster> clusters) {
        List<Integer> itemsToRemove = new ArrayList<>();

        if(mDataMarkers.isEmpty()) {
            for (XTCluster cluster : clusters) {
                LatLng clusterLatLng = new LatLng(cluster.latitude, cluster.longitude);
                Marker marker = mMap.addMarker(new MarkerOptions().position(clusterLatLng).icon(getIconForCluster(String.valueOf(cluster.doc_count))));
                mDataMarkers.add(new Pair<>(marker, cluster));
            }
        } else {
            // Mark phase: a tracked cluster whose key is absent, or whose doc_count changed, has
            // its marker removed from the map and its index recorded.
            for (int i = 0; i < mDataMarkers.size(); i++) {

                XTCluster itemInList =  mDataMarkers.get(i).second;
                boolean found = false;

                for (int b = 0; b < clusters.size(); b++) {
                    if (itemInList.key.equals(clusters.get(b).key)) {
                        found = true;
                        if (itemInList.doc_count != clusters.get(b).doc_count) {
                            mDataMarkers.get(i).first.remove();
                            itemsToRemove.add(i);
                        }
                    }
                }

                if (!found) {
                    mDataMarkers.get(i).first.remove();
                    itemsToRemove.add(i);

                }
            }
            // Indices were recorded in ascending order, so walking them from the end removes
            // higher positions first and keeps the lower recorded indices pointing at the right
            // pairs; the size check skips any index that has fallen out of range.
            for (int c = itemsToRemove.size(); c > 0; c--) {
                if (mDataMarkers.size() > itemsToRemove.get(c -1)) {
                    Pair<Marker, XTCluster> marker = mDataMarkers.get(itemsToRemove.get(c - 1));
                    mDataMarkers.remove(marker);
                }
            }
            // Add phase: any incoming cluster whose key is not among the surviving pairs gets a
            // new marker, which covers both new keys and changed counts.
            for (XTCluster cluster : clusters) {
                boolean kept = false;
                for (Pair<Marker, XTCluster> p : mDataMarkers) {
                    if (p.second.key.equals(cluster.key)) {
                        kept = true;
                        break;
                    }
                }
                if (kept) {
                    continue;
                }
                LatLng clusterLatLng = new LatLng(cluster.latitude, cluster.longitude);
                Marker marker = mMap.addMarker(new MarkerOptions().position(clusterLatLng).icon(getIconForCluster(String.valueOf(cluster.doc_count))));
                mDataMarkers.add(new Pair<>(marker, cluster));
            }
        }

        itemsToRemove.clear();
    }

    /**
     * Returns null for a marker that is not tracked, for example one left over after clearMarkers.
     */
    private XTCluster getClusterFromMarker(Marker marker) {
        for (Pair<Marker, XTCluster> p: mDataMarkers) {
            if (p.first.equals(marker)) {
                return p.second;
            }
        }

        return null;
    }

    /**
     * Draws the drawable into a bitmap at its intrinsic size and writes keyCount, the cluster
     * count as text, centred on it in bold with the given colour.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorResId, int color, String keyCount) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(convertToPixels(mContext, 14));

        // Get the bounding box of the text.
        Rect textBounds = new Rect();
        // The text is measured at the 14dp size; if it is too wide, the later shrink to 7dp is not
        // measured again.
        mPaint.getTextBounds(keyCount, 0, keyCount.length(), textBounds);

        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);

        // Shrink the font when the text is too wide for the marker
        if (textBounds.width() >= canvas.getWidth() - 4)  {
            mPaint.setTextSize(convertToPixels(mContext, 7));
        }

        //draw text to the Canvas center
        int x = (canvas.getWidth() / 2);
        // ascent is negative, so subtracting a third of descent plus ascent moves the baseline
        // below the middle. Example: ascent -30 and descent 8 give -22/3, about -7.3, so y is half
        // the height plus about 7.
        int y = (int) ((canvas.getHeight() / 2) - ((mPaint.descent() + mPaint.ascent()) / 3));

        canvas.drawText(keyCount, x, y, mPaint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    /**
     * Unselected style: ic_marker with white text.
     */
    private BitmapDescriptor getIconForCluster( String value) {

        return bitmapDescriptorFromVector(mContext, R.drawable.ic_marker, Color.WHITE, value);
    }

    /**
     * Selected style: ic_marker_clicked with blue text.
     */
    private BitmapDescriptor getIconForClusterSelected(String value) {

        return bitmapDescriptorFromVector(mContext, R.drawable.ic_marker_clicked, Color.BLUE, value);
    }

    public static int convertToPixels(Context context, int nDP)
    {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        // Rounds dp times density to the nearest pixel: 14dp at density 2.75 gives 38.5, plus 0.5
        // gives 39.
        return (int) ((nDP * conversionScale) + 0.5f) ;

    }

    public GoogleMap getGoogleMap() {
        return mMap;
    }

    /**
     * Clears the reference only when the marker is still tracked; otherwise it stays selected.
     */
    public void deselectLastClickedMarker() {
        if (mMarkerSelected!= null) {
            XTCluster cluster = getClusterFromMarker(mMarkerSelected);
            if (cluster != null) {
                mMarkerSelected.setIcon(getIconForCluster(String.valueOf(cluster.doc_count)));
                mMarkerSelected.setZIndex(0.0f);
                mMarkerSelected = null;
            }
        }
    }

    /**
     * Drops the reference without restoring the normal icon, for markers already removed from the
     * map.
     */
    public void setLastClickedMarkerNull() {
        mMarkerSelected = null;
    }

    /**
     * Returns the constant 8, not the map's current zoom.
     */
    public float getZoom() {
        return ZOOM;
    }
    
}
