/*
 * Checks LocationTools' pure helpers and its checks against simulated Android state. It covers how
 * a new fix is rated against the best fix so far, network availability versus connection, and the
 * stored last send time that gates posting. It also checks the reason codes posted when no
 * position can be had.
 */
package com.fenrinex.loadtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.fenrinex.loadtrack.backgroundlocation.SendNoLocationUpdateJobIntentService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {
    @Rule
    public Host host = new Host();

    /**
     * Builds a fix with the given accuracy in metres, dated ageMillis before now, with no bearing
     * set.
     */
    private static Location fix(double lat, double lon, float accuracy, long ageMillis) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    @Test
    public void aFirstFixIsBetterAndGoodWhenFreshAndAccurate() {
        LocationTools.LocationQuality none = LocationTools.isBetterLocation(null, null, 2);
        // With no fix, the attempt count still goes up, from 2 to 3, and the result is neither
        // better nor good.
        assertEquals(3, none.attempt);
        assertFalse(none.isBetterLocation || none.isGoodLocation);

        LocationTools.LocationQuality fresh = LocationTools.isBetterLocation(fix(51.5, -0.1, 50, 0), null, 0);
        assertTrue(fresh.isBetterLocation && fresh.isGoodLocation);
        // The five-argument form passes 5000 and 50: a fix 60000 ms old with accuracy 10 counts as
        // better but not as good.
        LocationTools.LocationQuality stale = LocationTools.isBetterLocation(fix(51.5, -0.1, 10, 60000), null, 0, 5000, 50);
        assertTrue(stale.isBetterLocation);
        assertFalse(stale.isGoodLocation);
    }

    @Test
    public void aLaterFixIsJudgedAgainstTheBest() {
        Location best = fix(51.5, -0.1, 20, 60000);
        // Against a best fix 60000 ms old with accuracy 20, a fresh fix 0.1 degrees away on both
        // axes with accuracy 30 is better and good.
        LocationTools.LocationQuality moved = LocationTools.isBetterLocation(fix(51.6, -0.2, 30, 0), best, 0);
        assertTrue(moved.isBetterLocation && moved.isGoodLocation);
        // A fresh fix moved only in latitude is not good, and a fresh fix with accuracy 300 is not
        // better.
        assertFalse(LocationTools.isBetterLocation(fix(51.6, -0.1, 10, 0), best, 0).isGoodLocation);
        assertFalse(LocationTools.isBetterLocation(fix(51.6, -0.2, 300, 0), best, 0).isBetterLocation);
        // Between fixes of equal age, accuracy 10 beats accuracy 20.
        assertTrue(LocationTools.isBetterLocation(fix(51.6, -0.2, 10, 0), fix(51.5, -0.1, 20, 0), 0).isBetterLocation);
        // Age outweighs accuracy both ways: a fresh fix at 900 beats one 180000 ms old at 20, and
        // a fix 180000 ms old at 5 loses to a fresh one at 20.
        assertTrue(LocationTools.isBetterLocation(fix(51.6, -0.2, 900, 0), fix(51.5, -0.1, 20, 180000), 0).isBetterLocation);
        assertFalse(LocationTools.isBetterLocation(fix(51.6, -0.2, 5, 180000), fix(51.5, -0.1, 20, 0), 0).isBetterLocation);
    }

    @Test
    public void networkChecks() {
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // A null active network makes both checks false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(LocationTools.isNetworkAvailable(host.app));
        assertFalse(LocationTools.checkNetworkConnection(host.app));
        // A network that is available but disconnected passes isNetworkAvailable and fails
        // checkNetworkConnection; only a connected network passes both.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertTrue(LocationTools.isNetworkAvailable(host.app));
        assertFalse(LocationTools.checkNetworkConnection(host.app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(LocationTools.checkNetworkConnection(host.app));
    }

    @Test
    public void theStoredSendTimeGatesTheNextSend() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("lastTimeStamp", LocationTools.getStringFromDate(System.currentTimeMillis() - 60000)).commit();
        long age = LocationTools.howRecentWasLastStored(host.app);
        // A send stamp 60000 ms old reads back as its age, with slack for test time, and so recent
        // a send makes sendUpdates post nothing.
        assertTrue(String.valueOf(age), age >= 59000 && age < 120000);
        LocationTools.sendUpdates(new org.json.JSONArray().put(1), host.app, null);
        assertEquals(0, host.backend.getRequestCount());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("lastTimeStamp", LocationTools.getStringFromDate(System.currentTimeMillis() + 600000)).commit();
        // A stamp in the future and an arbitrary stored string both read back as FIVE_MINUTES.
        assertEquals(LocationTools.FIVE_MINUTES, LocationTools.howRecentWasLastStored(host.app));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("lastTimeStamp", "bm90IGEgZGF0ZQ==").commit();
        assertEquals(LocationTools.FIVE_MINUTES, LocationTools.howRecentWasLastStored(host.app));
    }

    @Test
    public void whyNoPositionIsPostedWithItsCode() throws Exception {
        shadowOf(host.locationManager()).setLocationEnabled(false);
        // Disabled location services queue a report, posted first, with code 2 and its reason.
        LocationTools.checkLocationStatus(host.app);
        host.idle();
        // Work enqueued with an empty Intent is posted as code 7 with the reason "No Message".
        SendNoLocationUpdateJobIntentService.enqueueWork(host.app, new Intent());
        host.runJobs();
        JSONObject disabled = host.posted("/loadtrack/appNoLocationUpdate");
        assertEquals(2, disabled.getInt("code"));
        assertEquals("Location Services Disabled", disabled.getString("reason"));
        assertEquals(Host.PHONE, disabled.getString("phoneNumber"));
        JSONObject none = host.posted("/loadtrack/appNoLocationUpdate");
        assertEquals(7, none.getInt("code"));
        assertEquals("No Message", none.getString("reason"));
    }
}
