package com.nordabex.velvetor.ui.home;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the map that Google Play services would draw: this host has no Play services,
 * so SupportMapFragment never calls onMapReady. A GoogleMap over a proxy delegate keeps a camera
 * (target and zoom, moved by the app's CameraUpdates), answers the visible region around it and
 * records the markers the app adds, so a test can hand it to MapManager and call the callbacks
 * the real map would call.
 */
public final class FakeGoogleMap {
    public LatLng target;
    public float zoom;
    public final List<Marker> markers = new ArrayList<>();
    public final List<MarkerOptions> markerOptions = new ArrayList<>();
    public final GoogleMap map;

    public FakeGoogleMap(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap(
                name.equals("newLatLngZoom") ? new Object[]{args[0], args[1]} : name.equals("newLatLng") ? new Object[]{args[0], null} : null)));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzi.class, (name, args) -> ObjectWrapper.wrap(name)));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::onMapCall));
    }

    /** The visible region: a square around the target that halves at each zoom level. */
    LatLngBounds bounds() {
        double half = 180 / Math.pow(2, zoom);
        return new LatLngBounds(new LatLng(target.latitude - half, target.longitude - half),
                new LatLng(target.latitude + half, target.longitude + half));
    }

    private Object onMapCall(String name, Object[] args) {
        switch (name) {
            case "getCameraPosition":
                return new CameraPosition(target, zoom, 0, 0);
            case "moveCamera":
            case "animateCamera":
                Object[] update = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                if (update != null) {
                    target = (LatLng) update[0];
                    if (update[1] != null) zoom = (Float) update[1];
                }
                return null;
            case "getProjection":
                LatLngBounds b = bounds();
                VisibleRegion region = new VisibleRegion(new LatLng(b.southwest.latitude, b.southwest.longitude),
                        new LatLng(b.southwest.latitude, b.northeast.longitude), new LatLng(b.northeast.latitude, b.southwest.longitude),
                        b.northeast, b);
                return proxy(com.google.android.gms.maps.internal.IProjectionDelegate.class,
                        (n, a) -> n.equals("getVisibleRegion") ? region : null);
            case "addMarker":
                MarkerOptions options = (MarkerOptions) args[0];
                // keeps the tag the app sets on the marker (setTag is zzx, getTag zzh)
                IObjectWrapper[] tag = {ObjectWrapper.wrap(null)};
                com.google.android.gms.internal.maps.zzx delegate = proxy(com.google.android.gms.internal.maps.zzx.class, (n, a) -> {
                    if (n.equals("zzx")) tag[0] = (IObjectWrapper) a[0];
                    return n.equals("zzh") ? tag[0] : null;
                });
                markerOptions.add(options);
                markers.add(new Marker(delegate));
                return delegate;
            case "clear":
                markers.clear();
                markerOptions.clear();
                return null;
            default:
                return null;
        }
    }

    interface Answer {
        Object answer(String name, Object[] args);
    }

    /**
     * An implementation of a Play services interface: same-interface boolean calls compare
     * identity (Marker.equals), interface results are further proxies (one per method), and
     * primitives default to zero or false.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        Map<Method, Object> children = new HashMap<>();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            Class<?> result = method.getReturnType();
            if (method.getName().equals("equals")) return p == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(p);
            if (method.getName().equals("toString")) return type.getSimpleName();
            if (result == boolean.class && args != null && args.length == 1 && type.isInstance(args[0])) return p == args[0];
            Object answered = answer.answer(method.getName(), args);
            if (answered != null) return answered;
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            if (result == float.class) return 0f;
            if (result == IObjectWrapper.class) return ObjectWrapper.wrap(null);
            if (result.isInterface()) return children.computeIfAbsent(method, m -> proxy(result, (n, a) -> null));
            return null;
        });
    }
}
