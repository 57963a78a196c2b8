/*
 * Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), which needs Google
 * Play services to draw. Only the members the app calls are here; nothing draws map tiles.
 */
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready; see SupportMapFragment.getMapAsync.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
