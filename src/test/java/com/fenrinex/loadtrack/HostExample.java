package com.fenrinex.loadtrack;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, not part of the test run: Robolectric as the phone and Android around the
 * code, against the backend stand-in, which must be running first. The phone has location
 * permission, a battery and the driver's phone 5550100, whose loads and fences the stand-in's
 * loads.json gives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Rule
    public Host host = new Host(false);

    /**
     * Only prints; nothing is asserted, so the output has to be read by hand.
     */
    private void show(String step) {
        System.out.println("== " + step + "\n   track=" + host.pref("track") + " loadIds=" + host.pref("loadIds")
                + " loc=" + host.pref("loc") + "\n   applied from the answers: interval="
                + PreferenceManager.getDefaultSharedPreferences(host.app).getInt("interval", 0)
                + " geofences=" + host.pref("geoFenceIds") + " geopoints=" + host.pref("geopoints"));
    }

    @Test
    public void run() throws Exception {
        LoadTracker.loadTrackInit(host.app);
        host.idle();
        show("app start: loadTrackInit asked the backend for the driver's loads");

        // This fix is dated five minutes back, and Host.fix advances five minutes before the next
        // one, so the second fix is five minutes newer.
        host.fix(51.5005, -0.1201, 5 * 60 * 1000);
        host.runJobs();
        show("first fix, inside the DEPOT fence, posted");

        host.fix(51.52, -0.1, 0);
        host.runJobs();
        show("second fix, five minutes later and out of the fence, posted");

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle();
        show("after BOOT_COMPLETED");
    }
}
