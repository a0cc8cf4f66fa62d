/*
 * Runs the step update as a framework JobService that reschedules itself. Each run reads today's
 * Fit step total and yesterday's stored total from Firebase, then queues the next one-shot run
 * through StepUpdateScheduler. Both reads are asynchronous, and their callbacks share the
 * todaysSteps and yesterdaysSteps fields, which start at -1 to mean not yet known. Whichever
 * callback finds both values known hands them to the running StepsForeground service. The today
 * callback otherwise starts that service with intent extras. A non-zero total for today is also
 * written to the user's ranking entry.
 */
package com.telvera.android.stepsapp.background;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvera.android.stepsapp.StepsForeground;
import com.telvera.android.stepsapp.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class StepUpdateJobService extends JobService {
    private final String TAG = "StepUpdateJobService";
    String dateTime;
    String date;
    DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
    DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * -1 marks a count not yet read. The two callbacks test these fields to decide whether both
     * counts are ready.
     */
    public long todaysSteps = -1;
    public long yesterdaysSteps = -1;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "job started");

        doBackgroundWork(params);

        return true;
    }

    private void doBackgroundWork(final JobParameters params) {
        // runs the step updates on a worker thread, then schedules the next run
        try{
            new Thread(new Runnable() {

                @Override

                public void run(){
                    initTime();

                    // Both update methods only start asynchronous reads and return, so the thread
                    // reaches jobFinished before their listeners run. The counts arrive later
                    // through the callbacks and the shared fields.
                    updateTodaysSteps();

                    updateYesterdaysSteps();

                    Log.d(TAG, "job finished");

                    // Each run schedules its successor as a one-shot job 15 to 17 minutes out,
                    // which is what makes the update repeat. Without this call the chain stops
                    // until the next boot.
                    StepUpdateScheduler.scheduleJob(getApplicationContext());
                    // Releases the job (and its wakelock) now that its work is handed on.
                    jobFinished(params, false);
                }
            }).start();
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Job cancelled before completion");
        return true;
    }

    /**
     * Formats the current moment with the default-locale DateFormat instances created along with
     * the service.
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
    private void updateTodaysSteps() {
        Log.d(TAG, "job: updateSteps");
        // Only logs when no Google account has signed in, since the Fit history client is built
        // from that account.
        if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) != null) {
            Log.d(TAG, "job: updateSteps: GoogleSignIn != null");

            Fitness.getHistoryClient(getApplicationContext(), GoogleSignIn.getLastSignedInAccount(getApplicationContext()))
                    .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                    .addOnSuccessListener(new OnSuccessListener<DataSet>() {
                        @Override
                        public void onSuccess(DataSet dataSet) {
                            Log.d(TAG, "update Foreground start");
                            try {
                                // An empty data set becomes 0. Otherwise the first data point's
                                // steps field is the daily total.
                                todaysSteps = dataSet.isEmpty()
                                        ? 0
                                        : dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();

                                // Zero is not written to Firebase, but it still reaches the
                                // notification step below.
                                if (todaysSteps != 0) {
                                    updateDatabase(todaysSteps);
                                }

                                // When yesterday's count has already been read and the service is
                                // running, the service is updated directly. Example: today 4200
                                // and yesterday 6000 give the strings "4200" and "6000".
                                if(yesterdaysSteps != -1 && StepsForeground.foregroundService != null) {
                                    StepsForeground.foregroundService.startForegroundService(Long.toString(todaysSteps), Long.toString(yesterdaysSteps));
                                } else{
                                    //start the foreground service with the current values
                                    Intent intent = new Intent(StepUpdateJobService.this, StepsForeground.class);
                                    // Otherwise the service is started with both counts as long
                                    // extras. yesterdaysSteps may still be -1 here when the
                                    // Firebase read has not returned yet.
                                    intent.putExtra("todaysSteps", todaysSteps);
                                    intent.putExtra("yesterdaysSteps", yesterdaysSteps);
                                    startService(intent);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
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
     * Resolves the user id from the current Facebook profile, falling back to the "profileID"
     * value read through Utils. It then writes the total to ranking/users/<id>/s. Any exception
     * from this first write, including one from a missing id, is caught and logged.
     */
    public void updateDatabase(long total) {
        Log.d(TAG, "job: updateDatabase");

        Profile profile = Profile.getCurrentProfile();
        String id = profile == null ? null : profile.getId();
        if(id == null){
            id = Utils.getValue(this, "profileID");
        }
        try {
            FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();

            DatabaseReference userRef = mFirebaseDatabase.getReference("ranking");
            userRef.child("users").child(id).child("s").setValue(total);
        } catch (Exception e){
            Log.d(TAG, "Both getCurrentProfile and shared preferences failed");
            e.printStackTrace();
        }
        // This second write targets the same ranking path, keyed directly by the current profile.
        // With no profile, getId is called on null and the NullPointerException is caught. With a
        // profile, the same value is written again to the same key.
        try {
            FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();

            DatabaseReference userRef = mFirebaseDatabase.getReference("ranking");
            userRef.child("users").child(Profile.getCurrentProfile().getId()).child("s").setValue(total);
        } catch (Exception e){
            e.printStackTrace();
        }

        Log.d(TAG, "job: steps: "+total);
    }

    /**
     * Reads the newest entry under step_week_data/<id> and takes its "f" value as yesterday's
     * count. The id is resolved as in updateDatabase.
     */
    public void updateYesterdaysSteps(){
        Profile profile = Profile.getCurrentProfile();
        String id = profile == null ? null : profile.getId();
        if(id == null){
            id = Utils.getValue(this, "profileID");
        }
        try{
            //read yesterday's step count from the latest step_week_data entry
            DatabaseReference profileRef = FirebaseDatabase.getInstance().getReference("step_week_data").child(id);
            // keepSynced(true) keeps this location mirrored in the local cache, so the
            // single-value read can be answered from it.
            profileRef.keepSynced(true);
            profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try{
                        String key = "0";

                        // Picks the child whose key is the largest integer above 0. For keys "3",
                        // "7" and "5", max ends at 7 and key becomes "7". If no key exceeds 0, key
                        // stays "0". A non-integer key throws NumberFormatException, which is
                        // caught below, and no count is read.
                        int max = 0;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                            if(Integer.parseInt(snapshot.getKey()) > max){
                                max = Integer.parseInt(snapshot.getKey());
                                key = snapshot.getKey();
                            }
                        }
                        Log.d(TAG, "step_week_data key: "+key);

                        Object object = dataSnapshot.child(key).child("f").getValue();
                        if(object != null) {
                            try {
                                // The cast expects the stored number as a Long. Any other type
                                // throws and is caught, leaving yesterdaysSteps at -1.
                                yesterdaysSteps = (long) object;
                                // Updates the service only if today's read has already finished.
                                // If it has not, the today callback uses this value when it runs.
                                if(todaysSteps != -1 && yesterdaysSteps != -1 && StepsForeground.foregroundService != null) {
                                    StepsForeground.foregroundService.startForegroundService(Long.toString(todaysSteps), Long.toString(yesterdaysSteps));
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("StepUpdateJobService", "read yesterday steps failed");
                }
            });
        } catch (Exception e){
            Log.d(TAG, "Both getCurrentProfile and shared preferences failed");
            e.printStackTrace();
        }
        // A second read of the same location, keyed by the current profile. Without a profile the
        // NullPointerException is caught. With one, both listeners assign the same newest value.
        try {
            String id2 = Profile.getCurrentProfile().getId();
            if (id2 != null) {
                DatabaseReference profileRef = FirebaseDatabase.getInstance().getReference("step_week_data").child(id2);
                profileRef.keepSynced(true);
                profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            String key = "0";

                            int max = 0;
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                if (Integer.parseInt(snapshot.getKey()) > max) {
                                    max = Integer.parseInt(snapshot.getKey());
                                    key = snapshot.getKey();
                                }
                            }
                            Log.d(TAG, "step_week_data key: " + key);

                            Object object = dataSnapshot.child(key).child("f").getValue();
                            if (object != null) {
                                try {
                                    yesterdaysSteps = (long) object;
                                    if (todaysSteps != -1 && yesterdaysSteps != -1 && StepsForeground.foregroundService != null) {
                                        StepsForeground.foregroundService.startForegroundService(Long.toString(todaysSteps), Long.toString(yesterdaysSteps));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("StepUpdateJobService", "read yesterday steps failed");
                    }
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
