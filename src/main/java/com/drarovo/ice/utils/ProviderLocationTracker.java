/*
 * Turns one LocationManager provider, GPS or network, into a LocationTracker. start registers for
 * updates and reports the provider's last known fix at once. Every fix, live or last known, goes
 * through report, which keeps it as the old fix for the next call. FallbackLocationTracker runs
 * two of these side by side.
 */
package com.drarovo.ice.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Fixes from one Android LocationManager provider.
 */
public class ProviderLocationTracker implements LocationTracker, LocationListener {

    // At most one update every 10 s or 10 m.
    private static final long MIN_UPDATE_TIME = 10 * 1000;
    /**
     * In metres.
     */
    private static final float MIN_UPDATE_DISTANCE = 10;

    public enum ProviderType {
        NETWORK,
        GPS
    }

    private final LocationManager lm;
    private final String provider;
    private LocationUpdateListener listener;
    private Location lastLocation;
    private long lastTime;

    public ProviderLocationTracker(Context context, ProviderType type) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Any type but GPS gives the network provider.
        provider = type == ProviderType.GPS ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Without the location grant, or on a device without this provider, nothing is reported.
     */
    @Override
    public void start(LocationUpdateListener update) {
        listener = update;
        try {
            lm.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
            // The provider's last known fix is reported at once, with the time it was taken.
            Location last = lm.getLastKnownLocation(provider);
            // The lastLocation check stops a second start from reporting an old last known fix
            // over one already received. That fix carries its own, possibly old, time, which
            // FallbackLocationTracker compares against its two-minute limit.
            if (last != null && lastLocation == null) {
                report(last, last.getTime());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        // lastLocation is kept after stop, so a later start does not report the last known fix
        // again.
        lm.removeUpdates(this);
        listener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Live fixes are stamped with their arrival time, not with the fix's own getTime.
        report(location, System.currentTimeMillis());
    }

    /**
     * Swaps in the new fix and hands the listener the previous one. On the first call, the old fix
     * is null and the old time 0.
     */
    private void report(Location location, long time) {
        Location oldLocation = lastLocation;
        long oldTime = lastTime;
        lastLocation = location;
        lastTime = time;
        // After stop the listener is null, yet the fix is still recorded.
        if (listener != null) {
            listener.onUpdate(oldLocation, oldTime, location, time);
        }
    }

    /**
     * Status, enable and disable changes are ignored; only onLocationChanged feeds report.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
