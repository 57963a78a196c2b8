/*
 * Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), which needs Google
 * Play services to draw. Only the members the app calls are here; nothing draws map tiles.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map a SupportMapFragment hands to OnMapReadyCallback. It keeps its markers, camera, map type,
 * UI settings and listeners. A tap on the fragment's view is turned into a LatLng, linearly around
 * the camera target (Web Mercator scale at the current zoom, 256 dp per world at zoom 0), and given
 * to the OnMapClickListener; a tap at the centre of the view is the camera target.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    /**
     * Zoom level of a map whose camera has not been moved yet.
     */
    private static final float DEFAULT_ZOOM = 2.0f;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), DEFAULT_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener onMapClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    /**
     * The view the fragment shows; its size and density give the pixel scale of a tap.
     */
    private View view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Adds a marker and returns it; a marker without a position is refused, as the SDK does.
     */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /**
     * The markers on the map now, in the order they were added. Stand-in only: the SDK has no such
     * member; it lets a host read what the map would show.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * Nothing is animated: the camera is set at once, and the camera-idle listener is called from
     * the main looper, as after the end of an animation.
     */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    private void applyCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    void setView(View view) {
        this.view = view;
    }

    /**
     * A tap at pixel (x, y) of the map view: passes the LatLng under it to the click listener.
     */
    void onTap(float x, float y) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreenLocation(x, y));
        }
    }

    /**
     * Linear around the camera target: one dp is 360 / (256 * 2^zoom) degrees of longitude, and
     * that times cos(target latitude) degrees of latitude.
     */
    private LatLng fromScreenLocation(float x, float y) {
        float width = 0;
        float height = 0;
        float density = 1f;
        if (view != null) {
            width = view.getWidth();
            height = view.getHeight();
            density = view.getResources().getDisplayMetrics().density;
            if (density <= 0) {
                density = 1f;
            }
        }
        LatLng target = cameraPosition.target;
        double degreesPerDp = 360.0 / (256.0 * Math.pow(2.0, cameraPosition.zoom));
        double dxDp = (x - width / 2f) / density;
        double dyDp = (y - height / 2f) / density;
        double longitude = target.longitude + dxDp * degreesPerDp;
        double latitude = target.latitude - dyDp * degreesPerDp * Math.cos(Math.toRadians(target.latitude));
        return new LatLng(latitude, longitude);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
