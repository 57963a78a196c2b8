/*
 * Stand-in for the old Google Maps v1 add-on (com.google.android.maps, maps.jar), which no
 * registry serves. Only what GetLocation uses is here; nothing draws a map.
 */
package com.google.android.maps;

/**
 * The overlay that shows the device's position on a MapView; GetLocation only holds a reference.
 */
public class MyLocationOverlay extends Overlay {
}
