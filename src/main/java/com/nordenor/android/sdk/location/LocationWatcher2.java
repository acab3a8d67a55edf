/*
 * A process-wide singleton that gives the passive provider's last known location as query
 * parameters, but only while at least one id is registered. Ads register with startWatching and
 * leave with stopWatching. Every method locks the one instance, so the watcher set stays
 * consistent across threads. No location updates are ever requested; it only reads the last fix
 * any provider left.
 */
package com.nordenor.android.sdk.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nordenor.android.sdk.util.Util;

import java.util.HashSet;
import java.util.Set;

/**
 * The device's last known location, for ad requests while any ad watches it. Only a location the
 * app may read (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION granted) is given.
 */
public class LocationWatcher2 {
    private static LocationWatcher2 instance;

    private final Set<Long> watchers = new HashSet<>();
    private final Context context;

    private LocationWatcher2(Context context) {
        // The application context is kept so that the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationWatcher2 getInstance(Context context) {
        if (instance == null) {
            instance = new LocationWatcher2(context);
        }
        return instance;
    }

    public synchronized void startWatching(Context context, long id) {
        // A set: an id registered twice is removed by one stopWatching call.
        watchers.add(id);
    }

    public synchronized void stopWatching(long id) {
        watchers.remove(id);
    }

    /**
     * @return "&lat=..&lon=.." of the last known location, or "" when there is none to give.
     */
    public synchronized String getLocationParams() {
        if (watchers.isEmpty()
                || !(Util.isPermissionsGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || Util.isPermissionsGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            return "";
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        return location == null ? "" : "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
    }
}
