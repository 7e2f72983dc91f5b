/*
 * Forwards geofence crossings from Play services to the backend. The event is parsed on the main
 * thread. A background task then sends one report for each triggering fence, pairing the fence's
 * request id with the geoFenceId that GeofencesManager stored for it.
 */
package com.fenrinex.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.fenrinex.loadtrack.LocationTools;

/**
 * Takes a crossing of a monitored fence from GeofencesManager's PendingIntent and posts it, off the
 * main thread, through LocationTools.sendGeoFenceLocations.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The task keeps the application context, which lasts as long as the process, rather than
        // the context handed to this receiver call.
        final Context context = ctx.getApplicationContext();
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Only enter and exit are registered for each fence, so every transition other than enter
        // is reported with isEnter false.
        final boolean isEnter = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
        final Location location = event.getTriggeringLocation();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... args) {
                // All fences of one event share the same direction and the same triggering
                // location.
                for (Geofence geofence : event.getTriggeringGeofences()) {
                    String identifier = geofence.getRequestId();
                    LocationTools.sendGeoFenceLocations(identifier, isEnter, location, context,
                            GeofencesManager.getGeoFenceId(context, identifier));
                }
                return null;
            }
        }.execute();
    }
}
