/*
 * Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model), which needs
 * Google Play services to draw. Only the members the app calls are here; nothing draws map tiles.
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera points: its target and zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
