/*
 * Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model), which needs
 * Google Play services to draw. Only the members the app calls are here; nothing draws map tiles.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a drawable resource id or a bitmap. Nothing draws it.
 */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
