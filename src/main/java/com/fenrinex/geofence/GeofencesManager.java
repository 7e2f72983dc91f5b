/*
 * Replaces the fences Play services monitors with the fences of the latest backend answer. It
 * keeps a JSON map in default shared preferences from each monitored request id to its server
 * geoFenceId. processNewGeofences builds the new map and fences, removes ids that were in the old
 * map but not the new one, registers the new fences with one broadcast PendingIntent, and then
 * saves the map. getGeoFenceId reads that map when the receiver handles a crossing.
 */
package com.fenrinex.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has Google Play services monitor the fences of the latest answer, in place of those monitored
 * before. Crossings reach GeofenceBroadcastReceiver.
 */
public class GeofencesManager {
    /** The monitored fences: each identifier with its geoFenceId, "" where the answer gave none. */
    private static final String MONITORED = "geoFenceIds";

    private final Context context;

    public GeofencesManager(Context context) {
        this.context = context;
    }

    /**
     * isEnter is the direction of the event that the new fences are applied with: the request's
     * initial trigger. Each fence reports both entering and leaving.
     */
    public void processNewGeofences(ArrayList<SimpleGeofence> simpleGeofences, boolean isEnter) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The previous map defaults to an empty object, so the first call removes nothing.
        JSONObject before = new JSONObject(prefs.getString(MONITORED, "{}"));
        JSONObject monitored = new JSONObject();
        ArrayList<Geofence> geofences = new ArrayList<>();
        for (SimpleGeofence simpleGeofence : simpleGeofences) {
            // A null geoFenceId is stored as an empty string, which getGeoFenceId turns back into
            // null; a repeated identifier overwrites its earlier map entry.
            monitored.put(simpleGeofence.identifier, simpleGeofence.geoFenceId == null ? "" : simpleGeofence.geoFenceId);
            geofences.add(new Geofence.Builder()
                    .setRequestId(simpleGeofence.identifier)
                    .setCircularRegion(simpleGeofence.latitude, simpleGeofence.longitude, simpleGeofence.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        ArrayList<String> dropped = new ArrayList<>();
        // Only ids missing from the new answer are removed; ids in both answers are added again
        // below, which replaces the registration that has the same request id.
        for (Iterator<String> ids = before.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (!monitored.has(id)) dropped.add(id);
        }
        GeofencingClient client = LocationServices.getGeofencingClient(context);
        if (!dropped.isEmpty()) {
            client.removeGeofences(dropped);
        }
        // An empty answer adds nothing, so it only removes the fences monitored before and saves
        // an empty map.
        if (!geofences.isEmpty()) {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(isEnter ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT)
                    .addGeofences(geofences)
                    .build();
            client.addGeofences(request, getPendingIntent());
        }
        // commit writes synchronously, so the map is saved before this method returns.
        prefs.edit().putString(MONITORED, monitored.toString()).commit();
    }

    /** The server's geoFenceId of a monitored fence, or null. */
    static String getGeoFenceId(Context context, String identifier) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // optString gives an empty string for an absent id, so unknown fences and fences saved
            // without a geoFenceId both yield null, as does a stored map that fails to parse.
            String geoFenceId = new JSONObject(prefs.getString(MONITORED, "{}")).optString(identifier);
            return geoFenceId.isEmpty() ? null : geoFenceId;
        } catch (JSONException e) {
            return null;
        }
    }

    private PendingIntent getPendingIntent() {
        // FLAG_MUTABLE: the crossing is filled into the Intent when it is sent.
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 with the same explicit Intent returns the same PendingIntent on every
        // call, and FLAG_UPDATE_CURRENT keeps that one instance instead of creating another.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
