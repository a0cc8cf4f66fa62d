/*
 * Sets up a named periodic WorkManager request that runs UpdateWorker every 20 minutes, after
 * first clearing all queued work.
 */
package com.telvera.android.stepsapp.background;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class UpdateViewModel extends AndroidViewModel {
    private final String TAG = "UpdateViewModel";
    private WorkManager mWorkManager;

    public UpdateViewModel (@NonNull Application application) {
        super(application);
        mWorkManager = WorkManager.getInstance();
    }

    /**
     * cancelAllWork removes every work request of the app, not only this tag, before the new
     * request is enqueued.
     */
    public void setStepUpdateWorker(){
        Log.d(TAG, "setStepUpdateWorker");

        // Cancel all work immediately
        mWorkManager.cancelAllWork();

        // A 20-minute interval with a 5-minute flex lets each run happen in the last 5 minutes of
        // its period.
        PeriodicWorkRequest.Builder PeriodicWorkBuilder =
                new PeriodicWorkRequest.Builder(UpdateWorker.class, 20, TimeUnit.MINUTES, 5, TimeUnit.MINUTES);

        PeriodicWorkBuilder.addTag("step_update_work");
        // With KEEP, an existing pending request named "step_update_work" stays in place instead
        // of being replaced.
        PeriodicWorkRequest mStepUpdatePeriodicWork = PeriodicWorkBuilder.build();

        //add worker request in work manager
        mWorkManager.enqueueUniquePeriodicWork(
                "step_update_work", ExistingPeriodicWorkPolicy.KEEP,
                mStepUpdatePeriodicWork);

        // Logs the UUID that WorkManager assigned to the request.
        Log.d(TAG, mStepUpdatePeriodicWork.getId().toString());
    }
}
