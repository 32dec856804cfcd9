package com.drarovo.ice.utils;

import android.content.Context;
import android.location.Location;

/**
 * Listens to GPS and network together and keeps the best fix: one from the preferred provider
 * always wins, the other provider's only when it is at least as accurate or the kept fix is more
 * than two minutes old. Each fix kept is passed on to the listener.
 */
public class FallbackLocationTracker implements LocationTracker, LocationTracker.LocationUpdateListener {

    private static final long STALE_TIME = 2 * 60 * 1000;

    private final ProviderLocationTracker preferred;
    private final ProviderLocationTracker other;
    private LocationUpdateListener listener;
    private Location lastLocation;
    private long lastTime;

    public FallbackLocationTracker(Context context, ProviderLocationTracker.ProviderType preferredType) {
        preferred = new ProviderLocationTracker(context, preferredType);
        other = new ProviderLocationTracker(context, preferredType == ProviderLocationTracker.ProviderType.GPS
                ? ProviderLocationTracker.ProviderType.NETWORK : ProviderLocationTracker.ProviderType.GPS);
    }

    @Override
    public void start(LocationUpdateListener update) {
        listener = update;
        preferred.start(this);
        other.start(this);
    }

    @Override
    public void stop() {
        preferred.stop();
        other.stop();
        listener = null;
    }

    @Override
    public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
        boolean better = lastLocation == null
                || preferred.getProvider().equals(newLoc.getProvider())
                || newLoc.getAccuracy() <= lastLocation.getAccuracy()
                || newTime - lastTime > STALE_TIME;
        if (!better) {
            return;
        }
        Location keptLocation = lastLocation;
        long keptTime = lastTime;
        lastLocation = newLoc;
        lastTime = newTime;
        if (listener != null) {
            listener.onUpdate(keptLocation, keptTime, newLoc, newTime);
        }
    }
}
