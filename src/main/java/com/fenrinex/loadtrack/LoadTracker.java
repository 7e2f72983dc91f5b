/*
 * Starts and stops background location tracking and stores the on/off state as the string "track"
 * in default shared preferences, which BootReceiver and checkIfNeedsTracking read back.
 * startTrackerWithoutUI reports a missing background-location permission to a job service on
 * Android 10 and later, then hands off to startLoadTracker. startLoadTracker also keeps an ordered
 * JSON array of load ids. loadTrackInit converts older long or boolean preference values to
 * strings, then either resumes tracking or fetches the latest loads once a phone is stored.
 * sendUnsentMessages flushes pending updates off the caller's thread.
 */
package com.fenrinex.loadtrack;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.fenrinex.loadtrack.backgroundlocation.LocationRequestHelper;
import com.fenrinex.loadtrack.backgroundlocation.SendNoLocationUpdateJobIntentService;

import org.json.JSONArray;

public class LoadTracker {

  public static void sendUnsentMessages(final Context context) {
    // Runs the sends on an AsyncTask background thread, and any exception goes to the remote log
    // instead of propagating.
    new AsyncTask<Void, Void, Void>() {
      protected Void doInBackground(Void... args) {
        try {
          LocationTools.sendUpdates(null, context, null);
          LocationTools.sendGeoFenceLocations(null, true, null, context, null);
        } catch (Exception e) {
          LocationTools.sendRemoteLog("Send unsent location and geofence updates: " + e.getMessage(), context);
        }
        return null;
      }
    }.execute();
  }

  public static void startTrackerWithoutUI(Context context, String loadId) {
    // The background location permission exists only from Android 10 (Q), so older versions skip
    // the check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
      // Without background location, report whether location is denied or only allowed while in use
      if (permissionState != PackageManager.PERMISSION_GRANTED) {
        int permissionStateFine = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionStateCoarse = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Code 1 means neither fine nor coarse location is granted, and code 6 means only
        // foreground location is granted. Tracking still starts in both cases.
        if (permissionStateFine != PackageManager.PERMISSION_GRANTED
        && permissionStateCoarse != PackageManager.PERMISSION_GRANTED) {
          Intent trackingError = new Intent();
          trackingError.putExtra("message", "Location Services Denied");
          trackingError.putExtra("code", 1);
          SendNoLocationUpdateJobIntentService.enqueueWork(context, trackingError);
        } else {
          Intent trackingError = new Intent();
          trackingError.putExtra("message", "Location Services AuthorizedWhenInUse");
          trackingError.putExtra("code", 6);
          SendNoLocationUpdateJobIntentService.enqueueWork(context, trackingError);
        }
      }
    }
    startLoadTracker(context, loadId);
  }

  public static void startTrackerWithoutUI(Context context) {
    startTrackerWithoutUI(context, null);
  }

  public static void startLoadTracker(Context context, String loadId) {
    LocationRequestHelper locationRequestHelper = new LocationRequestHelper(context);
    locationRequestHelper.requestLocationUpdates(context);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("track", "1");

    // Moves loadId to the end of the stored list and drops earlier copies. For example, ["a","b"]
    // with loadId "a" becomes ["b","a"].
    if (loadId != null) {
      String loadIds = prefs.getString("loadIds", "[]");
      try {
        JSONArray loadIdsArray = new JSONArray(loadIds);
        JSONArray newLoadIdsArray = new JSONArray();
        for (int i=0; i<loadIdsArray.length(); i++) {
          if (loadId.equals(loadIdsArray.getString(i))) {
            continue;
          }
          newLoadIdsArray.put(loadIdsArray.getString(i));
        }
        newLoadIdsArray.put(loadId);
        editor.putString("loadIds", newLoadIdsArray.toString());
      } catch (Exception e) {
        // If the stored list is malformed, loadIds is left unchanged, but "track" is still
        // committed below.
        e.printStackTrace();
      }
    }

    // commit writes synchronously, so the new state is saved before the method returns.
    editor.commit();
  }

  public static void startLoadTracker(Context context) {
    startLoadTracker(context, null);
  }

  public static void stopLoadTracker(Context context) {
    LocationRequestHelper locationRequestHelper = new LocationRequestHelper(context);
    locationRequestHelper.removeLocationUpdates(context);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    // Setting "0" stops BootReceiver and loadTrackInit from restarting tracking.
    editor.putString("track", "0");
    editor.commit();
  }

  /**
   * Returns true only when "track" is "1". A legacy boolean value is converted in the same way as
   * in BootReceiver.
   */
  public static boolean checkIfNeedsTracking(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String trackState = "0";
    try {
      trackState = prefs.getString("track", "0");
    } catch (ClassCastException cce) {
      boolean tracking = prefs.getBoolean("track", false);
      if (tracking) trackState = "1";
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("track", trackState);
      editor.commit();
    }

    if (trackState != null && trackState.equals("1")) {
      return true;
    }
    return false;
  }

  public static void loadTrackInit(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String phone = "0";
    try {
      phone = prefs.getString("phone", "0");
    } catch (ClassCastException cce2) {
      // A phone stored as a long is converted to a string and saved. A zero long leaves phone at
      // "0" and is not rewritten.
      Long phoneLong = prefs.getLong("phone", 0);
      if (phoneLong != 0) {
        phone = phoneLong.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("phone", phone);
        editor.commit();
      } else {
        phone = "0";
      }
    }

    String trackState = "0";
    try {
      trackState = prefs.getString("track", "0");
    } catch (ClassCastException cce) {
      boolean tracking = prefs.getBoolean("track", false);
      if (tracking) {
        trackState = "1";
      } else {
        trackState = "0";
      }
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("track", trackState);
      editor.commit();
    }

    // Nothing happens until a phone is stored. After that, tracking resumes if "track" is "1", and
    // otherwise the latest loads are fetched.
    if (!"0".equals(phone)) {
      if (!"1".equals(trackState)) {
        LocationTools.getLatestLoads(context);
      } else {
        startTrackerWithoutUI(context);
      }
    }
  }
}
