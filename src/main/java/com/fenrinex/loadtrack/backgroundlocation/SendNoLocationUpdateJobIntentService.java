/*
 * Forwards a "no location updates" report to LocationTools.sendNoLocationUpdate from a background
 * job. LocationRequestHelper queues it with code 1 for denied permission or 2 for disabled
 * location services.
 */
package com.fenrinex.loadtrack.backgroundlocation;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.fenrinex.loadtrack.LocationTools;

public class SendNoLocationUpdateJobIntentService extends JobIntentService {
    private static final String TAG = "SendNoLocationUpdateJobIntentService";
    private static final int JOB_ID = 3;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, SendNoLocationUpdateJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            String message = intent.getStringExtra("message");

            if (message == null) {
                message = "No Message";
            }

            // An intent without "code" is sent as 7, distinct from both codes the helper uses.
            int code = intent.getIntExtra("code", 7);

            LocationTools.sendNoLocationUpdate(this, message, code);
        } catch (Exception ex) {
            // Failures are only logged locally and never re-queued.
            ex.printStackTrace();
            Log.d("SendNoLocation", "Send no location update failed " + ex.toString());
        }
    }
}
