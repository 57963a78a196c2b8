/*
 * Stand-in for the old Google Maps v1 add-on (com.google.android.maps, maps.jar), which no
 * registry serves. Only what GetLocation uses is here; nothing draws a map.
 */
package com.google.android.maps;

/**
 * Something drawn over a MapView; GetLocation only keeps lists of them.
 */
public abstract class Overlay {
}
