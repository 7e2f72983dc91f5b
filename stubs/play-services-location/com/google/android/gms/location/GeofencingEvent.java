/*
 * Stand-in for Google Play services location (stubs/, see README): its real client needs the Google
 * Play services app. Only the members that the project calls; the work is handed on to the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** A crossing, as GeofencingClient fills it into the app's PendingIntent. */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "gms.geofence.transition";
    static final String EXTRA_IDS = "gms.geofence.ids";
    static final String EXTRA_LOCATION = "gms.geofence.location";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> fences = new ArrayList<>();
        // An intent without the ids extra throws here, where Play services gives null.
        for (String id : intent.getStringArrayExtra(EXTRA_IDS)) {
            fences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return fences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
