package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Takes a location fix when constructed: the last known GPS fix, or else the last known network
 * fix. It also listens to both providers until stopUsingGPS, and each update replaces the fix.
 * Without a fix, or without the location permission, the coordinates read as 0.
 */
public class GPSTracker implements LocationListener {
    private static final String TAG = "GPSTracker";
    // Update interval and distance for the listener.
    private static final long MIN_TIME_BW_UPDATES = 10000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    private void getLocation() {
        if (locationManager == null) {
            return;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                // Must run on a thread with a Looper (the callers' main thread).
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no such provider on this device.
                Log.w(TAG, "no updates from " + provider + ": " + e.getMessage());
            }
        }
        // The GPS fix is preferred; the network fix is used only when there is none.
        for (String provider : providers) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    location = last;
                    break;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no last fix from " + provider + ": " + e.getMessage());
            }
        }
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Removes the listener; the last fix stays readable.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
