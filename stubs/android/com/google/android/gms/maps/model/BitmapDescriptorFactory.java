/*
 * Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model), which needs
 * Google Play services to draw. Only the members the app calls are here; nothing draws map tiles.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    /**
     * Keeps the bitmap given; the caller may not recycle it while the marker is shown.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(0, image);
    }
}
