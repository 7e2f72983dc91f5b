/*
 * Checks starting, stopping and resuming tracking through LoadTracker. It looks at the stored
 * track flag and load list, the GPS update requests held by LocationManager, the jobs enqueued,
 * and what reaches the mock backend.
 */
package com.fenrinex.loadtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadTrackerTest {
    @Rule
    public Host host = new Host();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * Counts the PendingIntents registered for GPS updates: 1 means subscribed, 0 means
     * unsubscribed.
     */
    private int updateRequests() {
        return shadowOf(host.locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void startSubscribesAndStoresTheLoadNewestLast() throws Exception {
        prefs().edit().putString("loadIds", "[\"L1\",\"L2\"]").commit();
        LoadTracker.startLoadTracker(host.app, "L1");
        host.idle();
        assertEquals("1", host.pref("track"));
        // Starting L1 moves it to the end without duplicating it: ["L1","L2"] becomes ["L2","L1"].
        assertEquals("[\"L2\",\"L1\"]", host.pref("loadIds"));
        assertEquals(1, updateRequests());
        // No fix has arrived yet, so no job is queued.
        assertEquals(Collections.emptyList(), host.jobs());
    }

    @Test
    public void startWithoutBackgroundPermissionReportsWhy() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LoadTracker.startTrackerWithoutUI(host.app, "L1");
        host.idle();
        host.runJobs();
        // A missing background permission is reported with code 6, but tracking still subscribes.
        assertEquals(6, host.posted("/loadtrack/appNoLocationUpdate").getInt("code"));
        assertEquals(1, updateRequests());

        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoadTracker.startTrackerWithoutUI(host.app, "L1");
        host.idle();
        host.runJobs();
        // Without fine or coarse permission the code is 1, and the track flag still reads "1".
        assertEquals(1, host.posted("/loadtrack/appNoLocationUpdate").getInt("code"));
        assertEquals("1", host.pref("track"));
    }

    @Test
    public void stopUnsubscribes() throws Exception {
        LoadTracker.startLoadTracker(host.app, "L1");
        LoadTracker.stopLoadTracker(host.app);
        host.idle();
        assertEquals("0", host.pref("track"));
        assertEquals(0, updateRequests());
        host.fix(51.5, -0.12, 0);
        // After stop, a fix queues no job.
        assertEquals(Collections.emptyList(), host.jobs());
    }

    @Test
    public void aBooleanTrackIsMigrated() {
        // A track saved as a boolean is read and rewritten as the string "1" or "0".
        prefs().edit().putBoolean("track", true).commit();
        assertTrue(LoadTracker.checkIfNeedsTracking(host.app));
        assertEquals("1", host.pref("track"));
        prefs().edit().putBoolean("track", false).commit();
        assertFalse(LoadTracker.checkIfNeedsTracking(host.app));
        assertEquals("0", host.pref("track"));
    }

    @Test
    public void appStartFetchesTheDriversLoads() throws Exception {
        // The phone is stored as a long here, and the posted phoneNumber must still equal PHONE;
        // tracking starts off.
        prefs().edit().putLong("phone", 5550100L).putBoolean("track", false).commit();
        host.answers.put("/loadtrackservice/loadTracksAppInit", Host.answer(true, "[\"A\",\"B\"]", "[]"));
        LoadTracker.loadTrackInit(host.app);
        host.idle();
        assertEquals(Host.PHONE, host.posted("/loadtrackservice/loadTracksAppInit").getString("phoneNumber"));
        // An answer with receiveNextUpdate true and loads A and B stores the loads and turns
        // tracking on with one GPS request.
        assertEquals("[\"A\",\"B\"]", host.pref("loadIds"));
        assertEquals("1", host.pref("track"));
        assertEquals(1, updateRequests());

        LoadTracker.stopLoadTracker(host.app);
        host.answers.put("/loadtrackservice/loadTracksAppInit", Host.answer(false, "[]", "[]"));
        LoadTracker.loadTrackInit(host.app);
        host.idle();
        // With receiveNextUpdate false and no loads, the load list is emptied and tracking stays
        // off.
        assertEquals("[]", host.pref("loadIds"));
        assertEquals("0", host.pref("track"));
        assertEquals(0, updateRequests());
    }

    @Test
    public void appStartWithTrackingOnRestartsIt() throws Exception {
        prefs().edit().putString("track", "1").commit();
        LoadTracker.loadTrackInit(host.app);
        host.idle();
        assertEquals(1, updateRequests());
        // When track is already "1", app start resubscribes without sending any request to the
        // backend.
        assertEquals(0, host.backend.getRequestCount());
    }

    @Test
    public void bootResumesTracking() throws Exception {
        prefs().edit().putString("track", "1").commit();
        // BOOT_COMPLETED with track "1" subscribes to GPS updates again.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle();
        assertEquals(1, updateRequests());
    }

    @Test
    public void unsentMessagesArePosted() throws Exception {
        prefs().edit().putString("loc", "[{\"lat\":51.5}]").putString("geopoints", "[{\"identifier\":\"DEPOT\"}]").commit();
        host.answers.put("/loadtrackservice/sendLTLocationUpdate", Host.answer(true, "[\"L1\"]", "[]"));
        host.answers.put("/geofence/postLTGeoFence", Host.answer(true, "[\"L1\"]", "[]"));
        LoadTracker.sendUnsentMessages(host.app);
        host.idle();
        // The location post must be read before the crossing post, because posted discards the
        // requests it skips.
        assertEquals(51.5, host.posted("/loadtrackservice/sendLTLocationUpdate").getJSONArray("locations").getJSONObject(0).getDouble("lat"), 0);
        assertEquals("DEPOT", host.posted("/geofence/postLTGeoFence").getJSONArray("locations").getJSONObject(0).getString("identifier"));
        // Both unsent queues are emptied once their answers arrive.
        assertEquals("[]", host.pref("loc"));
        assertEquals("[]", host.pref("geopoints"));
    }

    @Test
    public void remoteLogCarriesTheDeviceAndVersion() throws Exception {
        SendRemoteLogJobIntentService.enqueueWork(host.app, new Intent().putExtra("message", "hello"));
        host.runJobs();
        JSONObject posted = host.posted("/remoteLog");
        assertTrue(posted.getString("message").endsWith(" Message hello"));
        assertEquals("TT-APP-1.0", posted.getString("service"));
        // The pattern requires 35 for both the build and SDK fields, so it holds only when
        // Robolectric runs at that API level; manufacturer, model and software version may be
        // anything.
        assertTrue(posted.getString("tags"), posted.getString("tags").matches(
                "remotelog,nativeandroid,manufacturer:.*,model:.*,buildversionInt:35,SDK:35,device:Android,appversion:1.0,softwareversion:.*"));
        assertEquals(Host.PHONE, posted.getString("driverPhone"));
    }
}
