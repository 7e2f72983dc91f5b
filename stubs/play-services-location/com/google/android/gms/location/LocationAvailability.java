/*
 * Stand-in for Google Play services location (stubs/, see README): its real client needs the Google
 * Play services app. Only the members that the project calls; the work is handed on to the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

/** Location is available while the provider is enabled. */
public class LocationAvailability {
    private final boolean available;

    private LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (!hasLocationAvailability(intent)) return null;
        // Only GPS being switched on or off yields availability here, taken from LocationManager's
        // provider-enabled extra.
        return new LocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
