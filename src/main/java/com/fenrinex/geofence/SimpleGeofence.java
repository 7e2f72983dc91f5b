/*
 * Parses one fence object of a backend answer into immutable fields, which GeofencesManager turns
 * into a circular Play services geofence.
 */
package com.fenrinex.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fence of a backend answer: a circle of radius metres around lat and lon, named by its
 * identifier, with the server's geoFenceId where the answer gives one.
 */
public class SimpleGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final String geoFenceId;

    private SimpleGeofence(String identifier, double latitude, double longitude, float radius, String geoFenceId) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.geoFenceId = geoFenceId;
    }

    /** Throws when identifier, lat, lon or radius is missing. */
    public static SimpleGeofence fromJSON(JSONObject json) throws JSONException {
        // getString coerces a numeric geoFenceId, so 77 in the answer becomes "77"; radius is read
        // as a double and narrowed to float, and an absent geoFenceId key gives null.
        return new SimpleGeofence(json.getString("identifier"), json.getDouble("lat"), json.getDouble("lon"),
                (float) json.getDouble("radius"), json.has("geoFenceId") ? json.getString("geoFenceId") : null);
    }
}
