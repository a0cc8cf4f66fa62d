/*
 * Reads today's step total from Google Fit on a periodic android-job schedule and writes it to the
 * user's ranking entry in Firebase. scheduleJob registers the periodic request at most once. The
 * JobManager later builds a StepUpdateJob through a JobCreator, and onRunJob stamps the time and
 * starts the asynchronous Fit read. The read's success listener calls updateDatabase. When both
 * the main screen and the foreground service exist, it also refreshes the service with today's
 * count and the one shown for comparison.
 */
package com.telvera.android.stepsapp.background;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvera.android.stepsapp.StepsForeground;
import com.telvera.android.stepsapp.activities.MainActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StepUpdateJob extends Job {

    public static final String TAG = "StepUpdateJob";
    /**
     * Locale-default date-and-time and date strings of the latest run, filled in by initTime.
     */
    String dateTime;
    String date;
    DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
    DateFormat dateFormat = DateFormat.getDateInstance();

    /**
     * Returns without scheduling when any pending request already carries this tag, so repeated
     * calls keep a single periodic job. setUpdateCurrent(true) also lets the builder replace a
     * request with the same tag. The 15-minute interval with a 7-minute flex lets each run fall in
     * the last 7 minutes of every interval.
     */
    public static void scheduleJob(){
        Log.d(TAG, "PointUpdateJob: scheduleJob");
        Set<JobRequest> allJobRequests = JobManager.instance().getAllJobRequests();
        for (JobRequest j:allJobRequests){
            if(TAG.equals(j.getTag())){
                return;
            }
        }
        Log.d(TAG, "PointUpdateJob: scheduleJob: job does not exist");
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(7))
                .setUpdateCurrent(true)
                .build()
                .schedule();

        Log.d(TAG, "PointUpdateJob: scheduleJob: job scheduled");
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        initTime();

        updateSteps();

        Log.d(TAG, "job finished");
        return Result.SUCCESS;
    }

    /**
     * Formats the current moment with the default-locale DateFormat instances created along with
     * the object.
     */
    public void initTime(){
        //init time
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        long today = calendar.getTimeInMillis();
        dateTime = dateTimeFormat.format(today);
        date = dateFormat.format(today);
    }

    @SuppressLint("RestrictedApi")
    private void updateSteps() {
        Log.d(TAG, "job: updateSteps");
        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            Log.d(TAG, "job: updateSteps: GoogleSignIn != null");

            Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                    .addOnSuccessListener(new OnSuccessListener<DataSet>() {
                        @Override
                        public void onSuccess(DataSet dataSet) {
                            Log.d(TAG, "update Foreground start");
                            // An empty data set means no steps recorded today and becomes 0.
                            // Otherwise the first data point's steps field is taken as the daily
                            // total.
                            long total = dataSet.isEmpty()
                                    ? 0
                                    : dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();

                            // A zero total neither overwrites the stored count nor touches the
                            // notification.
                            if(total != 0) {
                                updateDatabase(total);

                                // With the app's screen closed there is no count of yesterday,
                                // and there may be no notification: the job then only writes.
                                long userSteps2 = MainActivity.parentActivity == null ? -1 : MainActivity.parentActivity.adapterViewPager.fragRank.userSteps2;
                                // Example: a total of 4200 and userSteps2 of 6000, with the
                                // service running, passes "4200" and "6000" as strings.
                                if(userSteps2 != -1 && StepsForeground.foregroundService != null){
                                    StepsForeground.foregroundService.startForegroundService(Long.toString(total), Long.toString(userSteps2));
                                }
                            }
                            else {
                                Log.d(TAG, "job: steps: "+total);
                            }

                            Log.d(TAG, "update Foreground finish");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w("readData: ", "There was a problem getting the step count.", e);
                        }
                    });
        } else {
            Log.d(TAG, "job: updateSteps: GoogleSignIn == null");
        }
    }

    /**
     * Writes the total to ranking/users/<Facebook id>/s, replacing the previous value. The path is
     * built from the current Facebook profile, so one must exist.
     */
    public void updateDatabase(long total) {
        Log.d(TAG, "job: updateDatabase");

        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference userRef = mFirebaseDatabase.getReference("ranking");

        Profile fbUserProfile = Profile.getCurrentProfile();
        userRef.child("users").child(fbUserProfile.getId()).child("s").setValue(total);

        Log.d(TAG, "job: steps: "+total);
    }
}
