/*
 * Maps the tag passed in by the android-job JobManager to a new StepUpdateJob. Any other tag
 * yields null, so the manager creates no job for it.
 */
package com.telvera.android.stepsapp.background;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class StepUpdateJobCreator implements JobCreator {

    private final String TAG = "StepUpdateJobCreator";

    /**
     * Holds the most recently created job; each create call for the tag replaces it.
     */
    public static StepUpdateJob stepUpdateJob;

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        Log.d(TAG, "PointJobCreator");
        switch (tag){
            case "StepUpdateJob":
                stepUpdateJob = new StepUpdateJob();
                return stepUpdateJob;
            default:
                return null;
        }
    }
}
