/*
 * Stand-in for the old Google Maps v1 add-on (com.google.android.maps, maps.jar), which no
 * registry serves. Only what GetLocation uses is here; nothing draws a map.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * An empty view group standing for the map.
 */
public class MapView extends ViewGroup {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
