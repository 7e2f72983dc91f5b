/*
 * Grades incoming locations against a previous best one, reads battery, network and stored-time
 * state, and posts locations, geofence crossings, missing-location reports and log lines as JSON
 * over HTTP with OkHttp. Every posting method except getLatestLoads runs its request synchronously
 * on the calling thread; getLatestLoads wraps its request in an AsyncTask. The methods share keys
 * in the default SharedPreferences: "lastTimeStamp" limits sendUpdates to one post per five
 * minutes, "loc" and "geopoints" hold queued points, and "loadIds", "interval" and "batchSize" are
 * written from server replies. Server replies also decide whether LoadTracker is started or
 * stopped, and feed geofence arrays through processFences into GeofencesManager.
 */
package com.fenrinex.loadtrack;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import net.iharder.Base64;
import com.fenrinex.geofence.GeofencesManager;
import com.fenrinex.geofence.SimpleGeofence;
import com.fenrinex.loadtrack.backgroundlocation.LocationRequestHelper;
import com.fenrinex.loadtrack.backgroundlocation.SendNoLocationUpdateJobIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTools {
    /**
     * Window in milliseconds beyond which a newer location replaces the best one outright, or an
     * older one is rejected outright.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Default maximum age in milliseconds for a location to count as good.
     */
    private static final int FIVE_SECS = 1000 * 5;
    /**
     * Default accuracy limit in metres for a location to count as good.
     */
    private static final int FIFTY_METERS = 50;
    /**
     * Minimum gap between location posts, and also the value howRecentWasLastStored returns when
     * it cannot compute an age, so an unknown age always allows a send.
     */
    public static final long FIVE_MINUTES = 5 * 60 * 1000;
    public final static MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One formatter shared by all callers; SimpleDateFormat keeps mutable parse and format state,
     * so every use below is wrapped in synchronized (sdf).
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    /**
     * Defaults to a five-second age limit and a fifty-metre accuracy limit.
     */
    public static LocationQuality isBetterLocation(Location location, Location currentBestLocation, int attempt) {
        return isBetterLocation(location,currentBestLocation, attempt,FIVE_SECS);
    }
    public static LocationQuality isBetterLocation(Location location, Location currentBestLocation, int attempt, int maxAge) {
        return isBetterLocation(location,currentBestLocation,attempt,maxAge,FIFTY_METERS);
    }
    /**
     * Returns two independent verdicts. isGoodLocation means the location is recent and accurate
     * enough to use. isBetterLocation means it should replace currentBestLocation. attempt is
     * always the input plus one, so callers can count retries. A null location returns with both
     * flags false.
     */
    public static LocationQuality isBetterLocation(Location location, Location currentBestLocation, int attempt, int maxAge, int maxAccuracy) {
        LocationQuality locationQuality = new LocationQuality();
        locationQuality.attempt = attempt + 1;
        locationQuality.location = location;
        if(location == null){
            return locationQuality;
        }
        // Age is measured against the device clock; a location stamped in the future gets a
        // negative age and passes any age limit.
        long locationAge = System.currentTimeMillis() - location.getTime();

        if (currentBestLocation == null) {
            // A new location is always better than no location
            if(locationAge < maxAge && location.getAccuracy() <= maxAccuracy){
                locationQuality.isGoodLocation = true;
            } else {
                locationQuality.isGoodLocation = false;
            }
            locationQuality.isBetterLocation = true;
            return locationQuality;
        }
        // True only when latitude and longitude both differ from the best location, so a reading
        // that differs in latitude alone counts as unchanged and cannot be good.
        boolean hasLatLonChanged = (location.getLatitude() != currentBestLocation.getLatitude() && location.getLongitude() != currentBestLocation.getLongitude());
        // This test is strictly below maxAccuracy, while the no-previous-fix test uses at most
        // maxAccuracy. A 50 m fix is therefore good as a first fix but not good against an earlier
        // one.
        if(locationAge < maxAge && location.getAccuracy() < maxAccuracy && hasLatLonChanged){
            locationQuality.isGoodLocation = true;
        } else {
            locationQuality.isGoodLocation = false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            locationQuality.isBetterLocation = true;
            return locationQuality;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            locationQuality.isBetterLocation = false;
            return locationQuality;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: 250 m against a best of 20 m gives 230, so even a newer location is rejected.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            locationQuality.isBetterLocation = true;
        } else if (isNewer && !isSignificantlyLessAccurate) {
            locationQuality.isBetterLocation = true;
        } else {
            locationQuality.isBetterLocation = false;
        }
        return locationQuality;
    }

    /** Checks whether two providers are the same */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns true whenever an active network entry exists, without asking whether it is
     * connected; checkNetworkConnection below also checks isConnected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Returns the milliseconds since the stored "lastTimeStamp", which holds Base64 text of an
     * sdf-formatted date as written by getStringFromDate. A missing, empty or unparsable value, or
     * one dated in the future, yields FIVE_MINUTES. Example: a value stored 90 seconds ago returns
     * 90000, which makes sendUpdates return early.
     */
    public static long howRecentWasLastStored(Context context){
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String lastTimeStamp = sharedPreferences.getString("lastTimeStamp","");
            if(lastTimeStamp == null || lastTimeStamp.equals("")){
                return FIVE_MINUTES;
            }
            byte[] decodedData = Base64.decode(lastTimeStamp);
            // Decoded with the platform default charset, matching the getBytes() call in
            // getStringFromDate.
            String timestamp = new String (decodedData);
            Date date;
            synchronized (sdf) {
                date = sdf.parse(timestamp);
            }
            // The format has only whole seconds, so the age returned can be up to a second off; a
            // parse failure throws and is caught below.
            long recent = date.getTime();
            if(recent>System.currentTimeMillis()){
                return FIVE_MINUTES;
            }
            return System.currentTimeMillis() - recent;
        }catch (Exception e){
            e.printStackTrace();
        }
        return FIVE_MINUTES;
    }

    /**
     * Produces the Base64 form that howRecentWasLastStored decodes; the same string is also sent
     * as the timestamp field in several request bodies.
     */
    public static String getStringFromDate(long timeMillis){
        synchronized (sdf) {
            return Base64.encodeBytes(sdf.format(new Date(timeMillis)).getBytes());
        }
    }

    public static JSONObject getBatteryInfo(Context context){
        JSONObject batteryInfo = new JSONObject();
        // Registering a null receiver for this sticky broadcast returns its last battery intent
        // without leaving a receiver registered.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 37 on a scale of 100 gives 37.0, and level 1 on a scale of 3 gives 33.33,
        // which rounds to 33.
        float batteryPct = level / (float)scale *100;
        batteryPct = Math.round(batteryPct);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a fully charged plugged-in phone reports
        // "Charging".
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        String batteryState = "UnPlugged";
        // chargingType stays "0" when unplugged, and also when charging through a plug type other
        // than USB or AC.
        String chargingType = "0";
        if (isCharging) {
            batteryState = "Charging";
            if (usbCharge) {
                chargingType = "Charging_usb";
            }
            if (acCharge) {
                chargingType = "Charging_AC";
            }
        }
        // A JSONException here is logged, and the object is returned with whatever fields went in
        // before it.
        try {
            batteryInfo.put("batLeft", (int) batteryPct);
            batteryInfo.put("batteryState", batteryState);
            batteryInfo.put("chargingType", chargingType);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return batteryInfo;
    }

    /**
     * Posts a batch of locations with battery info and the driver phone, then applies the server
     * reply to stored settings and tracker state. Passing null for locations sends the queue
     * stored under "loc" instead. All failures are caught and logged, so callers never see an
     * exception.
     */
    public static void sendUpdates(JSONArray locations, Context context, String timestamp){
        try{
            long lastStored = howRecentWasLastStored(context);
            // Example: a last send 120000 ms ago is below 300000, so the call returns without
            // sending; a missing stamp yields exactly 300000 and the batch goes out.
            if(lastStored < FIVE_MINUTES) return;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();
            String url = "https://app-api.haulage-co.example/loadtrackservice/sendLTLocationUpdate";
            JSONArray jsonArray;
            if(locations == null) {
                String locs = sharedPreferences.getString("loc", "[]");
                jsonArray = new JSONArray(locs);
            } else {
                jsonArray = locations;
            }
            // An empty batch, passed in or queued, sends nothing and leaves "lastTimeStamp"
            // untouched.
            if(jsonArray == null || jsonArray.length() == 0) return;
            JSONObject obj = new JSONObject();
            obj.put("locations",jsonArray);
            obj.put("batteryInfo",getBatteryInfo(context));
            obj.put("deviceType", "A");
            obj.put("driverPhone", sharedPreferences.getString("phone", "0"));
            String json = obj.toString();
            try{
                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                //Update last sent timestamp
                if(timestamp !=null) {
                    editor.putString("lastTimeStamp", timestamp);
                    editor.commit();
                }
                // execute() blocks until the reply arrives or the 60-second read timeout expires,
                // so this method has to run off the Android main thread.
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseString = response.body().string();
                    JSONObject jsonObjectResponse = new JSONObject(responseString);
                    JSONObject respObj = jsonObjectResponse.getJSONObject("response");
                    boolean status = respObj.getBoolean("status");
                    // The "loc" queue and "currentIndex" are cleared on any HTTP success, before
                    // "status" is read, so queued points are dropped even when the server answers
                    // with status false.
                    editor.putInt("currentIndex",0);
                    editor.putString("loc","[]");
                    editor.commit();
                    if(status){
                        boolean receiveNextUpdate = respObj.getBoolean("receiveNextUpdate");
                        int nextUpdateInterval = respObj.getInt("nextUpdateInterval");
                        int batchSize = respObj.getInt("batchSize");
                        editor.putInt("batchSize",batchSize);
                        editor.putInt("interval",nextUpdateInterval);
                        editor.putInt("currentIndex",0);
                        editor.commit();
                        // Stopping here does not end processing: a non-empty "loadIds" array below
                        // starts the tracker again.
                        if(!receiveNextUpdate){
                            LoadTracker.stopLoadTracker(context);
                        }
                        // getJSONArray throws when the key is absent; the outer catch then skips
                        // both the load-id and the geofence steps, while the interval and batch
                        // size are already saved.
                        JSONArray loadIdList = respObj.getJSONArray("loadIds");
                        if (loadIdList != null) {
                            Log.d("LATEST LOAD IDS", loadIdList.toString());
                            String prefsLoadIdList = sharedPreferences.getString("loadIds", "[]");
                            Log.d("CURRENT LOAD IDS", prefsLoadIdList);
                            // An empty array clears the stored ids and stops tracking; a non-empty
                            // one replaces the stored ids and starts tracking without UI.
                            if (loadIdList.length() <= 0) {
                                JSONArray array = new JSONArray();
                                editor.putString("loadIds", array.toString());
                                editor.commit();
                                LoadTracker.stopLoadTracker(context);
                            } else {
                                editor.putString("loadIds", loadIdList.toString());
                                editor.commit();
                                LoadTracker.startTrackerWithoutUI(context);
                            }
                        }
                        JSONArray geoFenceList = respObj.getJSONArray("geoFences");
                        // The reply's geofences are processed as entries, through the two-argument
                        // overload.
                        processFences(geoFenceList, context);
                    }
                }
                response.close();
            }catch (Exception e){
                Log.e("LocationReceiver", "Location Update failed", e);
            }
        } catch(Exception e){
            Log.e("LocationReceiver", "Location Update failed", e);
        }
    }

    /**
     * Reports to the server why no location is available, with battery info and a current
     * timestamp; the reply is closed unread. Unlike sendUpdates there is no five-minute gate. Any
     * failure is logged and the exception text is queued as a remote log through
     * SendRemoteLogJobIntentService.
     */
    public static void sendNoLocationUpdate(Context context, String message, Integer code ){
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();
            String url = "https://app-api.haulage-co.example/loadtrack/appNoLocationUpdate";
            String timestamp = LocationTools.getStringFromDate(System.currentTimeMillis());
            JSONObject obj = new JSONObject();
            obj.put("batteryInfo",getBatteryInfo(context));
            obj.put("deviceType", "A");
            obj.put("phoneNumber", sharedPreferences.getString("phone", "0"));
            obj.put("reason", message);
            obj.put("source","android-native");
            // A null code is passed to put, which with org.json removes the key, so the request
            // then carries no "code" field.
            obj.put("code",code);
            obj.put("timestamp",timestamp);
            String json = obj.toString();
            try{
                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                client.newCall(request).execute().close();
            }catch (Exception e){
                Log.e("LocationReceiver", "No location Update failed", e);
                Intent intent = new Intent();
                intent.putExtra("message", "No location Update failed "+e.toString());
                SendRemoteLogJobIntentService.enqueueWork(context, intent);
            }
        } catch(Exception e){
            Log.e("LocationReceiver", "No location Update failed", e);
            Intent intent = new Intent();
            intent.putExtra("message", "No location Update failed "+e.toString());
            SendRemoteLogJobIntentService.enqueueWork(context, intent);
        }
    }

    /**
     * Posts one log line tagged with device and app details. Each detail read sits in its own try,
     * so a failure leaves "unknown" or 0 in place and the send goes ahead. Throwable is caught, so
     * this never throws to its caller, which matters because getLatestLoads calls it from inside
     * its own catch block.
     */
    public static void sendRemoteLog(String message, Context context){
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            OkHttpClient client = new OkHttpClient();
            String url = "https://api.haulage-co.example/remoteLog";
            int deviceTokenId = sharedPreferences.getInt("deviceTokenId",0);
            String timestamp = LocationTools.getStringFromDate(System.currentTimeMillis());
            String logMessage = "unknown";
            // Tags form one comma-separated string of name:value pairs, built in this order:
            // manufacturer, model, buildversionInt, SDK, device, appversion, softwareversion.
            String tags = "remotelog,"+"nativeandroid,";
            String manufacturer = "unknown";
            String model = "unknown";
            int buildversionSDK = 0;
            String buildversionRelease = "unknown";
            try{
                manufacturer = Build.MANUFACTURER;
                model = Build.MODEL;
                buildversionSDK = Build.VERSION.SDK_INT;
                buildversionRelease = Build.VERSION.RELEASE;
                tags = tags + "manufacturer:"+manufacturer+",";
                tags = tags + "model:"+model+",";
                tags = tags + "buildversionInt:"+buildversionSDK+",";
            }catch (Exception e){

            }
            String appversion = "unknown";
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // versionName can be null, in which case the text "null" ends up in the tags and
                // the service name.
                appversion = info.versionName;
            } catch (PackageManager.NameNotFoundException e2) {
            }
            try{
                // SDK is added separately from buildversionInt, so it can still appear when the
                // first block failed before reaching that tag.
                tags = tags + "SDK:"+Build.VERSION.SDK_INT+",";
            }catch (Exception e){

            }
            tags = tags + "device:"+"Android"+",";
            tags = tags + "appversion:"+appversion+",";
            tags = tags + "softwareversion:"+buildversionRelease;
            try {
                // The message is prefixed with the Base64 timestamp string, not a readable date.
                logMessage = "Timestamp "+timestamp+" Message "+message;
                JSONObject body = new JSONObject();
                body.put("driverPhone",sharedPreferences.getString("phone", "0"));
                body.put("message",logMessage);
                body.put("deviceTime",timestamp);
                body.put("deviceType","A");
                body.put("deviceId","");
                body.put("source","tt.remote.log.android");
                body.put("hostname","android");
                body.put("service","TT-APP-"+appversion);
                body.put("tags",tags);
                String json = body.toString();
                RequestBody requestBody = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();
                Response response = client.newCall(request).execute();
                Log.d("LocationTools","remote log response: "+response.toString());
                if(response.isSuccessful()){
                    Log.d("LocationTools", "Remote Log successful");
                } else {
                    Log.d("LocationTools", "Remote Log failed");
                }
                response.close();
            } catch (Exception e){
                e.printStackTrace();
                Log.d("LocationTools","Remote Log failed "+e.toString());
            }
        }catch (Throwable t){
            Log.d("LocationTools","Remote Log failed "+t.toString());
        }
    }

    /**
     * Appends a geofence crossing to the queue stored under "geopoints", then posts the whole
     * queue. The queue is cleared only when the server replies with status true, so points from
     * failed posts are sent again on the next call. A null location, or one with latitude or
     * longitude exactly 0, appends nothing and starts checkLocationStatus instead; earlier queued
     * points are still posted.
     */
    public static void sendGeoFenceLocations(String identifier, boolean isEnter, Location pLocation, Context context, String geoFenceId ){
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();
            String url = "https://app-api.haulage-co.example/geofence/postLTGeoFence";
            String locs = sharedPreferences.getString("geopoints", "[]");
            JSONArray jsonArray = new JSONArray(locs);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try{
                // The new point is committed to the queue before the request, so it survives a
                // crash or a failed post.
                if(pLocation != null && pLocation.getLatitude() != 0 && pLocation.getLongitude() != 0){
                    String timestamp = LocationTools.getStringFromDate(pLocation.getTime());
                    JSONObject object  = new JSONObject();
                    object.put("timestamp", timestamp);
                    object.put("fg", "B");
                    object.put("identifier",identifier);
                    // isEnter is sent as 1 or 0, not as a JSON boolean.
                    if(isEnter) {
                        object.put("isEnter", 1);
                    } else {
                        object.put("isEnter", 0);
                    }
                    object.put("speed", pLocation.getSpeed());
                    object.put("direction", pLocation.getBearing());
                    object.put("lat", pLocation.getLatitude());
                    object.put("lon", pLocation.getLongitude());
                    object.put("accuracy", pLocation.getAccuracy());
                    object.put("altitude",pLocation.getAltitude());
                    // Always 0: this record has no vertical accuracy from the location.
                    object.put("verticalAccuracy",0);
                    object.put("locationProvider", pLocation.getProvider());
                    object.put("hasAltitude",pLocation.hasAltitude()?1:0);
                    jsonArray.put(object);
                    editor.putString("geopoints", jsonArray.toString());
                    editor.commit();
                } else{
                    // checkLocationStatus only starts an asynchronous settings check and returns
                    // at once, so the post below continues with whatever was already queued.
                    checkLocationStatus(context);
                }
                // With nothing queued there is no request and no server reply, so geofences and
                // load ids stay as they were.
                if(jsonArray.length() == 0){
                    return;
                }
                JSONObject obj = new JSONObject();
                obj.put("batteryInfo",getBatteryInfo(context));
                obj.put("locations",jsonArray);
                obj.put("deviceType", "A");
                obj.put("driverPhone", sharedPreferences.getString("phone", "0"));
                String json = obj.toString();
                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                if(response.isSuccessful()){
                    String responseString = response.body().string();
                    JSONObject jsonObjectResponse = new JSONObject(responseString);
                    JSONObject respObj = jsonObjectResponse.getJSONObject("response");
                    boolean status = respObj.getBoolean("status");
                    // Unlike sendUpdates, a status false reply keeps the queue, and geofences are
                    // applied before load ids, using the caller's enter or exit flag.
                    if(status) {
                        editor.putString("geopoints", "[]");
                        editor.commit();
                        JSONArray geoFenceList = respObj.getJSONArray("geoFences");
                        processFences(geoFenceList, context, isEnter);
                        JSONArray loadIdList = respObj.getJSONArray("loadIds");
                        if (loadIdList != null) {
                            Log.d("LATEST LOAD IDS", loadIdList.toString());
                            String prefsLoadIdList = sharedPreferences.getString("loadIds", "[]");
                            Log.d("CURRENT LOAD IDS", prefsLoadIdList);
                            if (loadIdList.length() <= 0) {
                                JSONArray array = new JSONArray();
                                editor.putString("loadIds", array.toString());
                                editor.commit();
                                LoadTracker.stopLoadTracker(context);
                            } else {
                                editor.putString("loadIds", loadIdList.toString());
                                editor.commit();
                                LoadTracker.startTrackerWithoutUI(context);
                            }
                        }
                    }
                }
                response.close();
            }catch (Exception e){
                Log.e("LocationReceiver", "Location Update failed", e);
            }
        } catch(Exception e){
            Log.e("LocationReceiver", "Location Update failed", e);
        }
    }

    /**
     * Treats the list as entries; the sendUpdates path and getLatestLoads come through here.
     */
    public static void processFences(JSONArray geoFenceList, Context context) throws JSONException {
        processFences(geoFenceList, context, true);
    }
    /**
     * Parses each JSON entry into a SimpleGeofence and hands the list to a new GeofencesManager. A
     * null context, or a null or empty list, returns without touching existing geofences. An entry
     * that fails to parse is logged and skipped, so if every entry fails, an empty list is still
     * handed on. A non-object entry makes getJSONObject throw outside the inner try, which ends
     * the loop and propagates to the caller.
     */
    protected static void processFences(JSONArray geoFenceList, Context context, boolean isEnter) throws JSONException {
        if(context == null) return;
        if(geoFenceList != null && geoFenceList.length() > 0){
            ArrayList<SimpleGeofence> simpleGeofenceArrayList = new ArrayList<>(geoFenceList.length());
            for(int k = 0; k < geoFenceList.length(); k++) {
                JSONObject geoFence = geoFenceList.getJSONObject(k);
                try {
                    SimpleGeofence simpleGeofence = SimpleGeofence.fromJSON(geoFence);
                    simpleGeofenceArrayList.add(simpleGeofence);
                } catch(Exception e){
                    if(geoFence != null) {
                        Log.i("LocationTools", "Error creating geofence from JSON object "+geoFence.toString());
                    } else {
                        Log.i("LocationTools", "Error creating geofence from JSON object "+"null ");
                    }
                }
            }
            GeofencesManager geofencesManager = new GeofencesManager(context);
            geofencesManager.processNewGeofences(simpleGeofenceArrayList, isEnter);
        }

    }

    /**
     * Builds the request on the calling thread and runs it in an AsyncTask, so the method returns
     * before the reply arrives. A non-empty "loadIds" reply stores the ids, applies any geofences
     * and starts tracking; an empty one clears the ids and stops tracking; status false only logs.
     * Any failure in the background is reported through sendRemoteLog on that same background
     * thread.
     */
    static public void getLatestLoads(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final String timestamp = getStringFromDate(System.currentTimeMillis());
        final OkHttpClient client = new OkHttpClient();
        try {
            JSONObject body = new JSONObject();
            body.put("timestamp", timestamp);
            body.put("phoneNumber", sharedPreferences.getString("phone", "0"));
            body.put("deviceType", "A");
            String json = body.toString();
            RequestBody requestBody = RequestBody.create(JSON, json);

            final Request request = new Request.Builder()
                    .url("https://app-api.haulage-co.example/loadtrackservice/loadTracksAppInit")
                    .post(requestBody)
                    .build();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String responseString = response.body().string();
                            JSONObject jsonObjectResponse = new JSONObject(responseString);
                            JSONObject respObj = jsonObjectResponse.getJSONObject("response");
                            boolean status = respObj.getBoolean("status");
                            if (status) {
                                JSONArray loadIds = respObj.getJSONArray("loadIds");
                                if (loadIds.length() > 0) {
                                    // The joined string is used only as a check; the ids are
                                    // stored as JSON array text so that other readers can parse
                                    // them with JSONArray.
                                    String joinLoadIds = loadIds.join(",");
                                    if (joinLoadIds != null) {
                                        //Now let's start the load tracker service
                                        editor.putString("loadIds", loadIds.toString());
                                        editor.commit();
                                        // A missing "geoFences" key throws after the ids are
                                        // already committed, so the tracker is not started and the
                                        // error goes to sendRemoteLog.
                                        JSONArray geoFenceList = respObj.getJSONArray("geoFences");
                                        if(geoFenceList!=null && geoFenceList.length() > 0) {
                                            LocationTools.processFences(geoFenceList, context);
                                        }
                                        LoadTracker.startTrackerWithoutUI(context);
                                    }
                                } else {
                                    JSONArray array = new JSONArray();
                                    editor.putString("loadIds", array.toString());
                                    editor.commit();
                                    LoadTracker.stopLoadTracker(context);
                                }
                            } else {
                                Log.d("PushReceiverHandlerSrvc", "status false");
                            }
                        }
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        LocationTools.sendRemoteLog("loadTracksAppInit: " + e.getMessage(), context);
                    }
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts as true, so an exception while reading connectivity, such as a missing permission,
     * reports connected; only no active network or one that is not connected returns false.
     */
    static public boolean checkNetworkConnection(Context context) {
        boolean connected = true;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                connected = false;
            }
        } catch (Exception ex) {
        }
        return connected;
    }

    /**
     * Runs an asynchronous location-settings check for the request built by LocationRequestHelper,
     * and turns the result into a queued report. No provider sends a remote log; no location
     * permission sends code 1; unusable settings send code 2. A present provider that is usable,
     * with permission, sends nothing.
     */
    static public void checkLocationStatus(final Context context) {
        LocationRequestHelper locationRequestHelper = new LocationRequestHelper(context);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequestHelper.mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    final LocationSettingsResponse response = task.getResult(ApiException.class);
                    LocationSettingsStates states = response.getLocationSettingsStates();
                    if (!states.isLocationPresent()) {
                        Intent intent = new Intent();
                        intent.putExtra("message", "No location provider present on device.");
                        SendRemoteLogJobIntentService.enqueueWork(context, intent);

                    } else {
                        // Location provider present on device
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent();
                            intent.putExtra("message", "Location Services Denied");
                            intent.putExtra("code", 1);
                            SendNoLocationUpdateJobIntentService.enqueueWork(context, intent);
                        } else if (!states.isLocationUsable()) {
                            Intent intent = new Intent();
                            intent.putExtra("message", "Location Services Disabled");
                            intent.putExtra("code", 2);
                            SendNoLocationUpdateJobIntentService.enqueueWork(context, intent);
                        }
                    }
                } catch (ApiException e) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent();
                        intent.putExtra("message", "Location Services Denied");
                        intent.putExtra("code", 1);
                        SendNoLocationUpdateJobIntentService.enqueueWork(context, intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("message", "Location Services Disabled");
                        intent.putExtra("code", 2);
                        SendNoLocationUpdateJobIntentService.enqueueWork(context, intent);
                    }
                }
            }
        });
    }

    /**
     * Result holder for isBetterLocation; location is always the candidate passed in, even when it
     * is not better, so callers can keep it and retry with the returned attempt count.
     */
    public static class LocationQuality {
        public boolean isBetterLocation;
        public boolean isGoodLocation;
        public int attempt;
        public Location location;
    }
}
