package com.solronia.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the last known location for the pictures while recording location is on.
 */
final class LocationProvider {
    private final LocationManager locationManager;
    private boolean enabled;

    LocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    Location getLocation() {
        return enabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
    }
}
