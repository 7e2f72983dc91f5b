/*
 * Stand-in for Google Play services location (stubs/, see README): its real client needs the Google
 * Play services app. Only the members that the project calls; the work is handed on to the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform fires no proximity alerts here, so crossings are worked out from the GPS fixes that
 * LocationManager delivers. A fence's side is unknown until the first fix after it is added, which
 * fires the request's initial trigger when it matches; a fence added again with the same id and
 * region keeps the side known of it, so only a real crossing fires again. A new LocationManager is
 * a new device, with no fences watched.
 */
public class GeofencingClient {
    private static final Map<String, Watched> watched = new LinkedHashMap<>();
    private static LocationManager listening;

    private final Context context;
    private final LocationManager locationManager;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        try {
            synchronized (watched) {
                if (listening != locationManager) {
                    watched.clear();
                    LocationListener listener = this::onLocation;
                    // Listens to every GPS fix, with no minimum time or distance, and keeps
                    // listening after all fences are removed, where Play services chooses its own
                    // sources and rate.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                    listening = locationManager;
                }
                // No limit on the number of fences here, where Play services fails a request that
                // would take an app past 100.
                for (Geofence fence : request.geofences) {
                    Watched before = watched.get(fence.getRequestId());
                    Watched now = new Watched(fence, request.initialTrigger, pendingIntent);
                    if (before != null && before.fence.sameRegion(fence)) now.inside = before.inside;
                    watched.put(fence.getRequestId(), now);
                }
            }
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (watched) {
            watched.keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }

    private void onLocation(Location location) {
        synchronized (watched) {
            for (Watched w : watched.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        w.fence.latitude, w.fence.longitude, distance);
                boolean inside = distance[0] <= w.fence.radius;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                boolean fires = w.inside == null ? (w.initialTrigger & transition) != 0
                        : w.inside != inside && (w.fence.transitionTypes & transition) != 0;
                w.inside = inside;
                if (!fires) continue;
                // Each fence sends its own event with a single id, where Play services may report
                // several fences crossed together in one event.
                Intent event = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putExtra(GeofencingEvent.EXTRA_IDS, new String[] {w.fence.getRequestId()})
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    w.pendingIntent.send(context, 0, event);
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        }
    }

    private static class Watched {
        final Geofence fence;
        final int initialTrigger;
        final PendingIntent pendingIntent;
        Boolean inside;

        Watched(Geofence fence, int initialTrigger, PendingIntent pendingIntent) {
            this.fence = fence;
            this.initialTrigger = initialTrigger;
            this.pendingIntent = pendingIntent;
        }
    }
}
