/*
 * Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model), which needs
 * Google Play services to draw. Only the members the app calls are here; nothing draws map tiles.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker from its options.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final boolean visible;
    private final List<Marker> owner;

    /**
     * For GoogleMap.addMarker only: {@code owner} is the map's marker list, which remove() leaves.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.visible = options.isVisible();
        this.owner = owner;
    }

    /**
     * Takes the marker off its map; a second call does nothing.
     */
    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
