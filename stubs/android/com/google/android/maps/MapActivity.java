/*
 * Stand-in for the old Google Maps v1 add-on (com.google.android.maps, maps.jar), which no
 * registry serves. Only what GetLocation uses is here; nothing draws a map.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView; subclasses say whether they display a route.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
