/*
 * Runs on the IntentService worker thread for each activity recognition intent and sets the static
 * StoryCaptureActivity.isWalking flag, which that screen reads, from the most probable detected
 * activity.
 */
package com.telvera.android.stepsapp.objects;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.telvera.android.stepsapp.activities.StoryCaptureActivity;

/**
 * Receives the activity recognition updates that StoryCaptureActivity requests and sets
 * StoryCaptureActivity.isWalking from the most probable activity.
 */
public class ActivityRecognizer extends IntentService {

	private static final String TAG = "ActivityRecognizer";

	public ActivityRecognizer() {
		super("ActivityRecognizer");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent that carries no recognition result leaves isWalking as it was.
		if (ActivityRecognitionResult.hasResult(intent)) {
			DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
			// Any type other than WALKING, ON_FOOT and RUNNING included, sets the flag to false.
			StoryCaptureActivity.isWalking = activity.getType() == DetectedActivity.WALKING;
			Log.d(TAG, "activity type " + activity.getType() + ", walking: " + StoryCaptureActivity.isWalking);
		}
	}
}
