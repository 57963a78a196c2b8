/*
 * Stand-in for the old Google Maps v1 add-on (com.google.android.maps, maps.jar), which no
 * registry serves. Only what GetLocation uses is here; nothing draws a map.
 */
package com.google.android.maps;

/**
 * A point in integer microdegrees (degrees * 1E6).
 */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }
}
