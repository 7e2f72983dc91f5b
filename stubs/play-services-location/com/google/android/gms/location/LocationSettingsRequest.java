/*
 * Stand-in for Google Play services location (stubs/, see README): its real client needs the Google
 * Play services app. Only the members that the project calls; the work is handed on to the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    /** Every request wants the GPS provider, the one that the stand-in's updates come from. */
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
