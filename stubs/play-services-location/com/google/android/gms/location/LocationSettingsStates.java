/*
 * Stand-in for Google Play services location (stubs/, see README): its real client needs the Google
 * Play services app. Only the members that the project calls; the work is handed on to the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

public class LocationSettingsStates {
    private final boolean present;
    private final boolean usable;

    LocationSettingsStates(boolean present, boolean usable) {
        this.present = present;
        this.usable = usable;
    }

    public boolean isLocationPresent() {
        return present;
    }

    public boolean isLocationUsable() {
        return usable;
    }
}
