/*
 * Follows a fence from an answer to a posted crossing. A first fix well north of the DEPOT fence
 * is posted and the answer's fences are applied. Fixes that enter and then leave the 200 m circle
 * must each reach postLTGeoFence with the right direction.
 */
package com.fenrinex.geofence;

import static org.junit.Assert.assertEquals;

import com.fenrinex.loadtrack.Host;
import com.fenrinex.loadtrack.LoadTracker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private static final String FENCES = "[{\"identifier\":\"BAD\",\"lat\":51.6,\"lon\":-0.1},"
            + "{\"identifier\":\"DEPOT\",\"lat\":51.5,\"lon\":-0.12,\"radius\":200,\"geoFenceId\":77}]";

    @Rule
    public Host host = new Host();

    /**
     * Reads the first location of the next post to the geofence path, skipping requests to other
     * paths.
     */
    private JSONObject crossing() throws Exception {
        return host.posted("/geofence/postLTGeoFence").getJSONArray("locations").getJSONObject(0);
    }

    @Test
    public void crossingsOfAFenceFromAnAnswerArePosted() throws Exception {
        host.answers.put("/loadtrackservice/sendLTLocationUpdate", Host.answer(true, "[\"L1\"]", FENCES));
        host.answers.put("/geofence/postLTGeoFence", Host.answer(true, "[\"L1\"]", FENCES));
        LoadTracker.startLoadTracker(host.app, "L1");
        host.fix(52.0, -0.12, 0);
        host.runJobs();
        // BAD has no radius, so only DEPOT is monitored, and its numeric geoFenceId is stored as a
        // string.
        assertEquals("{\"DEPOT\":\"77\"}", host.pref("geoFenceIds"));

        host.fix(51.5005, -0.1201, 0);
        host.idle();
        JSONObject entered = crossing();
        assertEquals("DEPOT", entered.getString("identifier"));
        assertEquals(1, entered.getInt("isEnter"));
        assertEquals(51.5005, entered.getDouble("lat"), 0);
        assertEquals(-0.1201, entered.getDouble("lon"), 0);
        // direction is the bearing of 90 that Host.fix gives every fix.
        assertEquals(90, entered.getDouble("direction"), 0);

        host.fix(51.6, -0.1, 0);
        host.idle();
        JSONObject left = crossing();
        assertEquals("DEPOT", left.getString("identifier"));
        assertEquals(0, left.getInt("isEnter"));
        // The unsent crossing queue is empty once both crossings have been posted.
        assertEquals("[]", host.pref("geopoints"));
    }
}
