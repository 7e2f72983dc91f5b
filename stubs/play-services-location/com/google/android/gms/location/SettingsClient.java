/*
 * Stand-in for Google Play services location (stubs/, see README): its real client needs the Google
 * Play services app. Only the members that the project calls; the work is handed on to the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fails with RESOLUTION_REQUIRED while location or the GPS provider is off. */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean present = locationManager.hasProvider(LocationManager.GPS_PROVIDER);
        boolean usable = locationManager.isLocationEnabled()
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!usable) {
            // A plain ApiException with no resolution, where Play services gives a
            // ResolvableApiException whose dialog lets the user switch location on.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED)));
        }
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(present, usable)));
    }
}
