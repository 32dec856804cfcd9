package com.drarovo.ice.utils;

import android.location.Location;

/**
 * A source of location fixes that reports each new one to a listener between start and stop.
 */
public interface LocationTracker {

    interface LocationUpdateListener {
        /**
         * oldLoc is the fix reported before (null for the first one). Times are wall-clock
         * milliseconds: when a fix came in, or for a provider's last known fix when it was taken.
         */
        void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime);
    }

    void start(LocationUpdateListener update);

    void stop();
}
