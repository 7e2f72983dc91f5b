/*
 * Sets up and manages background location updates from the fused location provider. The
 * constructor builds the LocationRequest. requestLocationUpdates subscribes with a broadcast
 * PendingIntent aimed at LocationBroadcastReceiver, then separately checks device location
 * settings and permissions. removeLocationUpdates unsubscribes using an equal PendingIntent.
 * General failures are sent to SendRemoteLogJobIntentService. Denied permission (code 1) and unmet
 * location settings (code 2) go to SendNoLocationUpdateJobIntentService.
 */
package com.fenrinex.loadtrack.backgroundlocation;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.fenrinex.loadtrack.SendRemoteLogJobIntentService;

public class LocationRequestHelper {
    private static final String TAG = "LocationRequestHelper";

    /**
     * 1000 ms × 60 × 5 = 300000 ms, a five-minute target interval.
     */
    private static final long UPDATE_INTERVAL = 1000* 60 * 5;
    /**
     * Equal to the normal interval, so updates triggered by other apps are still not delivered
     * more often than every five minutes.
     */
    private static final long FASTEST_UPDATE_INTERVAL = 1000 * 60 * 5;
    /**
     * 300000 × 3 = 900000 ms: fixes may be held back and delivered together, about three every
     * fifteen minutes, which is why the receiver iterates a list.
     */
    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;

    /**
     * Public and replaced by every createLocationRequest call; the subscription and the settings
     * check both read whichever instance is current.
     */
    public LocationRequest mLocationRequest;
    private Context context;

    /**
     * Building the request here makes mLocationRequest non-null before requestLocationUpdates can
     * use it.
     */
    public LocationRequestHelper(Context ctx) {
        context = ctx;
        createLocationRequest();
    }

    /**
     * Replaces mLocationRequest with a fresh high-accuracy request and returns it; the provider
     * only receives the request inside requestLocationUpdates, so calling this alone does not
     * change an existing subscription.
     */
    public LocationRequest createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
        return mLocationRequest;
    }

    /**
     * Request code 0 and the fixed action give every call a PendingIntent that matches the earlier
     * one, which lets removeLocationUpdates cancel the subscription made by
     * requestLocationUpdates.
     */
    private PendingIntent getPendingIntent() {
        // Note: for apps targeting API level 25 ("Nougat") or lower, either
        // PendingIntent.getService() or PendingIntent.getBroadcast() may be used when requesting
        // location updates. For apps targeting API level O, only
        // PendingIntent.getBroadcast() should be used. This is due to the limits placed on services
        // started in the background in "O".

        // FLAG_UPDATE_CURRENT: Updates the existing PendingIntent with the extra data.
        // FLAG_MUTABLE: the location results are filled into the Intent when it is sent.
        Intent intent = new Intent(context, LocationBroadcastReceiver.class);
        // The receiver drops any intent without this action.
        intent.setAction(LocationBroadcastReceiver.ACTION_PROCESS_UPDATES);

        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdates(final Context ctx) {
        try {
            Log.i(TAG, "Starting location updates");
            // Updates are requested when either fine or coarse permission is granted; only when
            // both are missing is the subscription skipped and reported.
            if (ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.putExtra("message", "Failed to subscribe to location updates. Location Services Denied.");
                SendRemoteLogJobIntentService.enqueueWork(ctx, intent);
            } else {
                LocationServices.getFusedLocationProviderClient(ctx)
                        .requestLocationUpdates(mLocationRequest, getPendingIntent())
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Intent intent = new Intent();
                                intent.putExtra("message", "Failed to subscribe to location updates. " + e.getMessage());
                                SendRemoteLogJobIntentService.enqueueWork(ctx, intent);
                            }
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("message", "Failed to subscribe to location updates. " + ex.getMessage());
            SendRemoteLogJobIntentService.enqueueWork(ctx, intent);
        }

        try {
            // Begin by checking if the device has the necessary location settings.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            SettingsClient client = LocationServices.getSettingsClient(ctx);

            client.checkLocationSettings(builder.build())
                    .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                        @Override
                        public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                            try {
                                // getResult rethrows a failed settings check as ApiException,
                                // sending control to the catch below. Success with a provider
                                // present and permission granted reports nothing.
                                LocationSettingsResponse response = task.getResult(ApiException.class);
                                final LocationSettingsStates states = response.getLocationSettingsStates();
                                if (!states.isLocationPresent()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("message", "No location provider present on device.");
                                    SendRemoteLogJobIntentService.enqueueWork(ctx, intent);
                                } else if (ContextCompat.checkSelfPermission(
                                        ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(
                                                ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    Intent intent = new Intent();
                                    intent.putExtra("message", "Location Services Denied");
                                    intent.putExtra("code", 1);
                                    SendNoLocationUpdateJobIntentService.enqueueWork(ctx, intent);
                                }
                            } catch (ApiException exception) {
                                // A failed settings check is reported as code 1 when both
                                // permissions are missing, otherwise as code 2 for disabled
                                // location services.
                                if (ContextCompat.checkSelfPermission(
                                        ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(
                                                ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    Intent intent = new Intent();
                                    intent.putExtra("message", "Location Services Denied");
                                    intent.putExtra("code", 1);
                                    SendNoLocationUpdateJobIntentService.enqueueWork(ctx, intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("message", "Location Services Disabled");
                                    intent.putExtra("code", 2);
                                    SendNoLocationUpdateJobIntentService.enqueueWork(ctx, intent);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("message", "Failed to check Location settings and permissions. " + ex.getMessage());
            SendRemoteLogJobIntentService.enqueueWork(ctx, intent);
        }
    }

    /**
     * Depends on getPendingIntent returning a matching PendingIntent; the context argument only
     * selects the provider client, and the returned task is not observed.
     */
    public void removeLocationUpdates(@NonNull final Context context) {
        Log.i(TAG, "Removing location updates");
        LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(getPendingIntent());
    }
}
