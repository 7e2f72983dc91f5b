/*
 * Follows a fix from LocationManager to the backend. The fix queues a send job whose post carries
 * the position, bearing, loads, phone and battery, and whose answer replaces the stored interval
 * and loads. It also checks that a fix without location permission, and a disabled GPS provider,
 * queue no-position reports with codes 1 and 2.
 */
package com.fenrinex.loadtrack.backgroundlocation;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.fenrinex.loadtrack.Host;
import com.fenrinex.loadtrack.LoadTracker;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportPositionsTest {
    @Rule
    public Host host = new Host();

    @Test
    public void aFixIsPostedAndTheAnswerApplied() throws Exception {
        host.answers.put("/loadtrackservice/sendLTLocationUpdate", Host.answer(true, "[\"L2\"]", "[]"));
        LoadTracker.startLoadTracker(host.app, "L1");
        host.fix(51.5, -0.12, 0);
        // The fix queues exactly one job, named by its class name relative to the package.
        assertEquals(Arrays.asList(".backgroundlocation.SendLocationToBackendJobIntentService"), host.jobs());

        host.runJobs();
        JSONObject posted = host.posted("/loadtrackservice/sendLTLocationUpdate");
        JSONObject location = posted.getJSONArray("locations").getJSONObject(0);
        assertEquals(51.5, location.getDouble("lat"), 0);
        assertEquals(-0.12, location.getDouble("lon"), 0);
        assertEquals(90, location.getDouble("direction"), 0);
        assertEquals("[\"L1\"]", location.getJSONArray("loadIds").toString());
        assertEquals(Host.PHONE, posted.getString("driverPhone"));
        assertEquals(45, posted.getJSONObject("batteryInfo").getInt("batLeft"));
        // Once the fix is posted, the unsent fix queue is empty, the answer's interval 600 is
        // stored, and its loads ["L2"] replace ["L1"].
        assertEquals("[]", host.pref("loc"));
        assertEquals(600, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("interval", 0));
        assertEquals("[\"L2\"]", host.pref("loadIds"));
        assertEquals("1", host.pref("track"));
    }

    @Test
    public void droppedFixesAndLostAvailabilityCheckTheStatus() throws Exception {
        LoadTracker.startLoadTracker(host.app, "L1");
        host.idle();
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location permissions revoked, the fix queues a no-position report instead of a
        // send.
        host.fix(0, -0.12, 0);
        assertEquals(Arrays.asList(".backgroundlocation.SendNoLocationUpdateJobIntentService"), host.jobs());
        host.runJobs();
        assertEquals(1, host.posted("/loadtrack/appNoLocationUpdate").getInt("code"));

        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The disabled GPS provider is noticed after idle and reported with code 2.
        shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.idle();
        host.runJobs();
        assertEquals(2, host.posted("/loadtrack/appNoLocationUpdate").getInt("code"));
    }
}
