/*
 * Runs queued remote-log jobs in the background: enqueueWork puts an Intent with a "message" extra
 * on the job queue, and onHandleWork later passes that text, or "No Message" if absent, to
 * LocationTools.sendRemoteLog.
 */
package com.fenrinex.loadtrack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class SendRemoteLogJobIntentService extends JobIntentService {
    private static final String TAG = "SendRemoteLogJobIntentService";
    /**
     * Job ID used for every enqueue of this service; the other job services here use 2 and 3.
     */
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, SendRemoteLogJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            String message = intent.getStringExtra("message");

            if (message == null) {
                message = "No Message";
            }

            LocationTools.sendRemoteLog(message, this);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("SendRemoteLog", "Remote Log failed " + ex.toString());
        }
    }
}
