/*
 * Restarts location tracking after the device finishes booting, but only when the stored "track"
 * preference reads "1".
 */
package com.fenrinex.loadtrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String trackState = "0";
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                trackState = prefs.getString("track", "0");
            } catch (ClassCastException cce) {
                // A boolean stored under "track" makes getString throw, so it is read as a
                // boolean, rewritten as "1" or "0", and committed so later string reads succeed.
                boolean tracking = prefs.getBoolean("track", false);
                if (tracking) trackState = "1";
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("track", trackState);
                editor.commit();
            }

            if (trackState != null && trackState.equals("1")) {
                LoadTracker.startTrackerWithoutUI(context);
            }
        }
    }
}
