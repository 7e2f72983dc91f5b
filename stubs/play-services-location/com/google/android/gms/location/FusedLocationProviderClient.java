/*
 * Stand-in for Google Play services location (stubs/, see README): its real client needs the Google
 * Play services app. Only the members that the project calls; the work is handed on to the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** LocationManager sends the PendingIntent each fix and each change of the provider's state. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        try {
            // Only the GPS provider is asked, with no minimum distance, where the fused provider
            // mixes location sources according to the request's priority.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, callbackIntent);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
        return Tasks.forResult(null);
    }
}
