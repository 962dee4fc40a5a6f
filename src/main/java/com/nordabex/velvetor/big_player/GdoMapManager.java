/*
 * Finds a SupportMapFragment by id, asks it for its map asynchronously and, once the map is ready,
 * centres it on the device's last known location, styles it and adds one marker per PDV. Theme
 * elements are chosen by type from the given list: a map element supplies custom style JSON and a
 * marker element supplies an icon URL, which is downloaded with Volley, with a bundled vector
 * drawable as fallback. The listener is notified right after the marker loop, so themed icons may
 * still be downloading at that point. Tapping a marker opens MapNavigationDialog, which offers
 * Google Maps navigation or handling of the PDV's action URL as a dynamic link.
 */
package com.nordabex.velvetor.big_player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.model.PDV;
import com.nordabex.velvetor.big_player.ui.MapNavigationDialog;
import com.nordabex.velvetor.dynamic_link.XTDynamicLinkHandler;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.network.Client;

import java.util.ArrayList;
import java.util.List;

/**
 * classe che allestisce la mappa Google Maps di una PDV alla quale vengono aggiunti i
 * marker tematizzati e i rispettivi tooltip. Essa completa, infine, la grafica della PDV con la mappa
 */
public class GdoMapManager implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Called once per ready map, at the end of onMapReady.
     */
    public interface OnMapReadyListener {
        void onMapCompleted();
    }


    private final List<PDV> pdvList;
    private final FragmentManager fragmentManager;
    private final OnMapReadyListener listener;
    /**
     * Set by the constructor's scan of the theme list; if the list holds several elements of one
     * type the last one wins, and a field stays null when its type is absent, which selects
     * default styling.
     */
    private GdoThemeManager.GdoMap mapTheme;
    private GdoThemeManager.GdoMarker markerTheme;


    /**
     * Returns nothing; the new instance is referenced only as the callback it registers with the
     * map fragment and, later, as the marker click listener.
     */
    public static void getInstance(List<PDV> pdvList, FragmentManager childFragmentManager, int fragmentMapId, ArrayList<GdoThemeManager.IGdoThemeElements> themeForMap, OnMapReadyListener listener) {
        new GdoMapManager(pdvList, childFragmentManager, fragmentMapId, themeForMap, listener);
    }

    private GdoMapManager(List<PDV> pdvList, FragmentManager childFragmentManager, int fragmentMapId, ArrayList<GdoThemeManager.IGdoThemeElements> themeForMap, OnMapReadyListener listener) {
        // inietta i dati di input
        this.pdvList = pdvList;
        this.fragmentManager = childFragmentManager;
        this.listener = listener;

        // attiva la mappa
        SupportMapFragment mapFragment = (SupportMapFragment) childFragmentManager.findFragmentById(fragmentMapId);
        // When no fragment has this id, onMapReady never runs and the listener is never notified.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // carica i temi
        for (GdoThemeManager.IGdoThemeElements theme : themeForMap != null ? themeForMap : new ArrayList<GdoThemeManager.IGdoThemeElements>()) {
            if (theme instanceof GdoThemeManager.GdoMap)
                mapTheme = (GdoThemeManager.GdoMap) theme;
            if (theme instanceof GdoThemeManager.GdoMarker)
                markerTheme = (GdoThemeManager.GdoMarker) theme;
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // istanzia le coordinate centrali della mappa
        Location lastKnownLocation = VelvetorLocationManager.getInstance().getLastKnownLocation();
        // The camera centre comes from the device location, not from the PDVs.
        final LatLng centerLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());

        // imposta il livello min/max di zoom
        googleMap.setMinZoomPreference(0);
        googleMap.setMaxZoomPreference(24);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);

        // imposta lo zoom di BigPlayer
        googleMap.setOnMarkerClickListener(this);
        // The initial zoom is fixed at 5 wherever the PDVs lie.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 5f));

        // imposta lo stile della mappa
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(VelveTorApplication.getAppContext(), R.raw.map_style_json));

        // imposta uno stile tematizzato
        if (mapTheme != null && mapTheme.custom_json != null) {
            googleMap.setMapStyle(new MapStyleOptions(mapTheme.custom_json));
        }

        // aggiunge al layout i marker e i rispettivi tooltip
        for (final PDV pdv : pdvList) {
            // One marker per PDV, whether the icon comes from the network or from the default
            // drawable.
            final LatLng pdvLatLng = new LatLng(pdv.latitude, pdv.longitude);
            // With a marker theme, each PDV issues its own request for the same icon URL.
            if (markerTheme != null && markerTheme.src_url != null) {
                //costruiamo l'elemento richiesta della libreria volley
                ImageRequest volleyRequest = new ImageRequest(markerTheme.src_url,
                        //Response listener
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                // The request decodes at most 50x50 px; the result is then scaled
                                // to 50dp square, for example 100x100 px at density 2.0.
                                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(response, dpToPx(50), dpToPx(50), false));
                                MarkerOptions marker = new MarkerOptions().position(pdvLatLng).icon(bitmapDescriptor);
                                // The PDV is stored as the marker tag so that onMarkerClick can
                                // recover it.
                                googleMap.addMarker(marker).setTag(pdv);
                            }
                        },
                        //dimensioni dell'immagine
                        50, 50,
                        //modalità di ridimensionamento
                        ImageView.ScaleType.CENTER_CROP,
                        //Tipo di configurazione del colore della bitmap
                        Bitmap.Config.RGB_565,
                        //Error listener
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(getClass().getSimpleName(), "Error volley image request");
                                // A failed download still produces a marker, using the default
                                // icon.
                                createMarkerDefault(googleMap, pdv, pdvLatLng);
                            }
                        });

                //una volta costuita la richiesta , aggiungiamo la volley image request alla Queue
                Client.getInstance().getRequestQueue().add(volleyRequest);
            } else {
                // tematizzazione non presente. Si aggiunge il marker di default
                createMarkerDefault(googleMap, pdv, pdvLatLng);
            }
        }
        // notifichiamo il completamento all'observer
        this.listener.onMapCompleted();
    }

    /**
     * Reads the density of the last displayed activity and truncates; for example, 50dp at density
     * 2.625 gives 131 px.
     */
    private int dpToPx(int dp) {
        float density = Client.getInstance().getLastActivityDisplayed().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Fallback marker, also tagged with its PDV so that clicks behave the same as on themed
     * markers.
     */
    private void createMarkerDefault(GoogleMap googleMap, PDV pdv, LatLng latLng) {
        googleMap.addMarker(new MarkerOptions().position(latLng).icon(bitmapDescriptorFromVector(R.drawable.ic_marker))).setTag(pdv);
    }

    /**
     * facciamo il bind al click al marker
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers added by this class carry their PDV as the tag; an untagged marker gives null
        // here, which navigateWithGoogleMaps reports with a toast.
        final PDV pdv = (PDV) marker.getTag();
        // The first callback opens external navigation; the second routes the PDV's action URL
        // through the dynamic link handler.
        MapNavigationDialog navigationDialog = new MapNavigationDialog(pdv, new MapNavigationDialog.PdvClick() {
            @Override
            public void onPdvClick(PDV pdv) {
                navigateWithGoogleMaps(pdv);
            }
        }, new MapNavigationDialog.PdvClick() {
            @Override
            public void onPdvClick(PDV pdv) {
                XTDynamicLinkHandler.getInstance().handlerDynamicLinkFromLocale(null, Uri.parse(pdv.actionUrl), null);
            }
        });
        navigationDialog.show(fragmentManager, navigationDialog.getClass().getSimpleName());
        // Returning true consumes the click, so the map does not run its default marker behaviour
        // of centring the camera and opening an info window.
        return true;
    }

    /**
     * Metodo per passare in Navigazione Google Maps
     */
    private void navigateWithGoogleMaps(PDV pdv) {
        if (pdv == null) {
            Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // building di uri
        String format = "https://www.google.com/maps/search/?api=1&query=%s,%s";
        // %s formats each coordinate with Double.toString, which always uses a dot decimal
        // separator; for example, 45.07 and 7.68 give "query=45.07,7.68".
        Uri gmmIntentUri = Uri.parse(String.format(format, pdv.latitude, pdv.longitude));
        // building intent
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        //start maps
        Client.getInstance().getLastActivityDisplayed().startActivity(mapIntent);
    }

    /**
     * implementiamo il metodo per fornire ai marker di default una grafica comune a tutti
     */
    private BitmapDescriptor bitmapDescriptorFromVector(int id) {
        // The default icon is drawn into a fixed 50x50 px bitmap with no dp scaling, unlike themed
        // icons, which are sized in dp.
        Drawable drawable = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), id);
        drawable.setBounds(0, 0, 50, 50);
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
