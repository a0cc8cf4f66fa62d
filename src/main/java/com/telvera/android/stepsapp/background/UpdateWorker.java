package com.telvera.android.stepsapp.background;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.telvera.android.stepsapp.StepsForeground;

/**
 * The periodic WorkManager run that UpdateViewModel schedules. Like StepUpdateJob, it reads
 * today's step total from Google Fit, writes a non-zero total through StepUpdateJob.updateDatabase
 * (ranking/users/<id>/s) and passes it to the step notification when that is running.
 */
public class UpdateWorker extends Worker {

    private static final String TAG = "UpdateWorker";

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            Log.d(TAG, "updateSteps: GoogleSignIn == null");
            return Result.success();
        }

        // As in StepUpdateJob, the run reports success once the read is started; the listeners
        // run later on the main thread.
        Fitness.getHistoryClient(context, account)
                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                .addOnSuccessListener(new OnSuccessListener<DataSet>() {
                    @Override
                    public void onSuccess(DataSet dataSet) {
                        long total = dataSet.isEmpty()
                                ? 0
                                : dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                        Log.d(TAG, "steps: " + total);
                        // A zero total is neither written nor shown, as in the other jobs.
                        if (total == 0) {
                            return;
                        }
                        if (Profile.getCurrentProfile() != null) {
                            new StepUpdateJob().updateDatabase(total);
                        }
                        // The notification keeps yesterday's count when only today's is given.
                        if (StepsForeground.foregroundService != null) {
                            Intent intent = new Intent(context, StepsForeground.class);
                            intent.putExtra("todaysSteps", total);
                            context.startService(intent);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "There was a problem getting the step count.", e);
                    }
                });
        return Result.success();
    }
}
