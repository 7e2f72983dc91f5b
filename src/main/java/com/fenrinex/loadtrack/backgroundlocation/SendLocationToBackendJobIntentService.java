/*
 * Stores and uploads one batch of locations handed over by LocationBroadcastReceiver. Unless
 * LocationTools.howRecentWasLastStored is below FIVE_MINUTES, each Location becomes a JSON object
 * appended to the array kept under "loc" in default shared preferences. The array and a running
 * counter are written back, and the whole accumulated array goes to LocationTools.sendUpdates. Any
 * failure, including a missing "locations" extra failing in the loop, is reported as a remote-log
 * job.
 */
package com.fenrinex.loadtrack.backgroundlocation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.fenrinex.loadtrack.LocationTools;
import com.fenrinex.loadtrack.SendRemoteLogJobIntentService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendLocationToBackendJobIntentService extends JobIntentService {
    private static final String TAG = "SendLocationToBackendJobIntentService";
    private static final int JOB_ID = 2;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, SendLocationToBackendJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // When this check returns early, the whole batch is discarded rather than stored for
            // later.
            if (LocationTools.howRecentWasLastStored(this) < LocationTools.FIVE_MINUTES) {
                return;
            }

            ArrayList<Location> locations = intent.getParcelableArrayListExtra("locations");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The counter and the array persist between jobs; each processed element, placeholder
            // or not, raises currentIndex by one.
            int currentIndex = prefs.getInt("currentIndex", 0);
            String currentObjects = prefs.getString("loc", "[]");
            String loadIds = prefs.getString("loadIds", "[]");

            // The current load ID array is attached to every object of this batch.
            JSONArray jsonLoadIds = new JSONArray(loadIds);
            JSONArray jsonArray = new JSONArray(currentObjects);

            // Ends as the timestamp of the last element: for fixes at times t1 then t2 it holds
            // t2's string, and it stays empty for an empty list.
            String lastTimestamp = "";
            for (Location loc : locations) {
                JSONObject locationObject = new JSONObject();
                if (loc != null) {
                    lastTimestamp = LocationTools.getStringFromDate(loc.getTime());

                    locationObject.put("speed", loc.getSpeed());
                    locationObject.put("direction", loc.getBearing());
                    locationObject.put("lat", loc.getLatitude());
                    locationObject.put("lon", loc.getLongitude());
                    locationObject.put("accuracy", loc.getAccuracy());
                    locationObject.put("altitude", loc.getAltitude());
                    locationObject.put("verticalAccuracy", 0);
                    locationObject.put("locationProvider", loc.getProvider());
                    locationObject.put("hasAltitude", loc.hasAltitude() ? 1 : 0);
                    locationObject.put("timestamp", lastTimestamp);
                } else {
                    locationObject.put("speed", 0.0);
                    locationObject.put("direction", 0.0);
                    locationObject.put("lat", 0.0);
                    locationObject.put("lon", 0.0);
                    locationObject.put("accuracy", 10000);
                    locationObject.put("altitude", 0.0);
                    locationObject.put("verticalAccuracy", 0);
                    locationObject.put("locationProvider", "empty");
                    locationObject.put("hasAltitude", 0);
                    lastTimestamp = LocationTools.getStringFromDate(System.currentTimeMillis());
                    locationObject.put("timestamp", lastTimestamp);
                }

                locationObject.put("fg", "B");
                locationObject.put("loadIds", jsonLoadIds);
                jsonArray.put(locationObject);
                currentIndex++;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("loc", jsonArray.toString());
            editor.putInt("currentIndex", currentIndex);
            // commit writes synchronously, so the appended array is persisted before the upload
            // starts and stays stored if sendUpdates throws.
            editor.commit();

            LocationTools.sendUpdates(jsonArray, this, lastTimestamp);
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Exception while posting location update", ex);

            Intent nextIntent = new Intent();
            nextIntent.putExtra("message", "LocationReceiver : Error while posting the location " + ex.toString());
            SendRemoteLogJobIntentService.enqueueWork(this, nextIntent);
        }
    }
}
