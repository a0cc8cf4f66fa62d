/*
 * Schedules StepUpdateJobService as a one-shot framework job, both after boot and whenever the
 * service finishes a run. Together these calls form a repeating cycle of 15 to 17 minutes.
 */
package com.telvera.android.stepsapp.background;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StepUpdateScheduler extends BroadcastReceiver {
    private static final String TAG = "StepUpdateScheduler";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed broadcast schedules the job; other actions are ignored.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleJob(context);
        }
    }

    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, StepUpdateJobService.class);
        // Scheduling again with the same job id replaces a pending job, so repeated calls leave
        // one queued run. setPersisted keeps the job across reboots and requires the
        // boot-completed permission.
        JobInfo.Builder builder = new JobInfo.Builder(1231488, serviceComponent);
        builder.setMinimumLatency(15 * 60 * 1000);//15 mins in ms
        builder.setOverrideDeadline(17 * 60 * 1000);//17 mins in ms
        builder.setPersisted(true);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
        Log.d(TAG, "job scheduled");
    }
}
