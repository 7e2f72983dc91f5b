/*
 * Receives batched fused-location results through the PendingIntent that LocationRequestHelper
 * builds. Locations with a nonzero latitude and longitude are gathered and handed to
 * SendLocationToBackendJobIntentService as one job. A null or zero-coordinate entry, or an
 * availability report saying location is unavailable, triggers LocationTools.checkLocationStatus
 * instead. Any exception becomes a remote-log job.
 */
package com.fenrinex.loadtrack.backgroundlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.fenrinex.loadtrack.LocationTools;
import com.fenrinex.loadtrack.SendRemoteLogJobIntentService;

import java.util.ArrayList;
import java.util.List;

public class LocationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Must match the action set in LocationRequestHelper.getPendingIntent, or onReceive ignores
     * every delivery.
     */
    static final String ACTION_PROCESS_UPDATES =
            "com.fenrinex.loadtrack.backgroundlocation.action" +
                    ".PROCESS_UPDATES";
    private static final String TAG = "LocationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null) {
                return;
            }

            if (ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
                boolean invalidLocation = false;

                // One broadcast may carry a LocationResult, a LocationAvailability, or both, so
                // each is checked on its own rather than as alternatives.
                if (LocationResult.hasResult(intent)) {
                    // Get location data from the Intent.
                    LocationResult result = LocationResult.extractResult(intent);
                    if (result != null) {
                        List<Location> locs = result.getLocations();
                        ArrayList<Location> validLocations = new ArrayList<>();
                        for (Location location : locs) {
                            // A value of exactly 0 on either axis counts as invalid; for example
                            // latitude 51.5 with longitude 0.0 is dropped and flags a status
                            // check.
                            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                                invalidLocation = true;
                            } else {
                                validLocations.add(location);
                            }
                        }

                        // No job is queued when every location was dropped, so the backend service
                        // never gets an empty list from here.
                        if (!validLocations.isEmpty()) {
                            Intent processUpdatesIntent = new Intent();
                            processUpdatesIntent.putParcelableArrayListExtra("locations", validLocations);

                            SendLocationToBackendJobIntentService.enqueueWork(context, processUpdatesIntent);
                        }
                    }
                }

                if (LocationAvailability.hasLocationAvailability(intent)) {
                    LocationAvailability availability = LocationAvailability.
                            extractLocationAvailability(intent);
                    if (availability != null && !availability.isLocationAvailable()) {
                        LocationTools.checkLocationStatus(context);
                    }
                }

                // Runs after the availability check, so a batch with a bad fix plus an unavailable
                // report calls checkLocationStatus twice.
                if (invalidLocation) {
                    LocationTools.checkLocationStatus(context);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Intent nextIntent = new Intent();
            nextIntent.putExtra("message", "Failed to process location update. " + ex.getMessage());
            SendRemoteLogJobIntentService.enqueueWork(context, nextIntent);
        }

    }
}
