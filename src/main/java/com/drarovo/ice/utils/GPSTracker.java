package com.drarovo.ice.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * One shared reader of the device's last known position. The application hands it its context
 * once with setContext, before any screen calls findLocation.
 */
public class GPSTracker {

    private static GPSTracker instance;
    private static Context appContext;

    private double latitude;
    private double longitude;

    private GPSTracker() {
    }

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized GPSTracker getInstance() {
        if (instance == null) {
            instance = new GPSTracker();
        }
        return instance;
    }

    /**
     * Takes the newest last known fix of the GPS and network providers. The caller holds the
     * location grant. Without any fix the position stays as it was (0, 0 at first).
     */
    public void findLocation() {
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            latitude = best.getLatitude();
            longitude = best.getLongitude();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
