/*
 * Plays a story made of the pictures and mp4 videos in one folder under external storage, named by
 * the "clickedId" intent extra. onCreate loads each file into a StoryContainer, reads per-item
 * durations back from it, gives them to a StoriesProgressView and starts both when at least one
 * file was found. The prev and next views step the container; each item's listener advances it on
 * MOVE_TO_NEXT. A fling, the back button or a STOP_PLAYING flag from the container all leave
 * through endActivity, which stops a playing item before finishing. loadContainer must run before
 * the durations are read, because they come from the items it adds.
 */
package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.objects.StoryContainer;
import com.telvera.android.stepsapp.objects.StoryListener;
import com.telvera.android.stepsapp.objects.StoryPic;
import com.telvera.android.stepsapp.objects.StoryStatusView;
import com.telvera.android.stepsapp.objects.StoryVid;

import java.io.File;

import jp.shts.android.storiesprogressview.StoriesProgressView;

public class StepStoryActivity extends Activity implements StoryStatusView.UserInteractionListener
        , GestureDetector.OnGestureListener,
        StoriesProgressView.StoriesListener {

    private String TAG = "StepStoryActivity";
    private StoriesProgressView storiesProgressView;
    private StoryContainer container;
    private String clickedID;
    /**
     * Per-item play times in milliseconds, in the container's order; currentDuration holds their
     * running totals.
     */
    private int[] durations;
    private int[] currentDuration;
    private int currentProgress;
    private int currentStory;
    private int numStories;
    private int totalStoryDuration;
    private int nextProgress;

    /**
     * Flag values compared against in every StoryListener callback here; the "Flag = 1" log lines
     * refer to STOP_PLAYING.
     */
    protected int STOP_PLAYING = 1;
    protected int MOVE_TO_NEXT = 2;

    private View prev, next, center;
    private ImageView image;
    private VideoView video;

    private GestureDetectorCompat detector;
    private boolean attemptToExit;

    private float currentYpos = 0;
    private float prevYpos;
    private long pressTime = 0;
    private long limit = 500;
    private boolean timerCanceled = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.step_story_activity);

        storiesProgressView = findViewById(R.id.progressBar);
        // The container gets the progress view, so it exists before any item or listener is added.
        container = new StoryContainer(StepStoryActivity.this, storiesProgressView);
        // Names the subfolder that loadContainer reads; if the extra is absent, string
        // concatenation turns it into the text "null".
        clickedID = getIntent().getStringExtra("clickedId");
        attemptToExit = false;
        // This activity is also the gesture listener; the detector only sees events passed to it
        // from onTouchEvent.
        detector = new GestureDetectorCompat(this, this);

        image = findViewById(R.id.StoryPic);
        video = findViewById(R.id.videoview);

        prev = findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.prev();
            }
        });

        next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.next();
            }
        });

        //center does nothing with touches
        center = findViewById(R.id.center);
        center.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so it can reach the activity's
                // onTouchEvent and the gesture detector.
                return false;
            }
        });

        image = findViewById(R.id.StoryPic);

        //when story container receives a flag that it is complete
        container.setOnCompleteListener(new StoryListener() {
            @Override
            public void onStoryComplete(int flag) {
                // Only STOP_PLAYING ends the activity.
                if (flag == STOP_PLAYING) {
                    Log.d(TAG, "story finished bro");
                    endActivity();

                } else if (flag == MOVE_TO_NEXT) {
                    Log.d(TAG, "moving to next item");
                }
            }
        });

        // Must come first: the total, durations and size below are read from the items this call
        // adds.
        loadContainer();
        Log.d(TAG, " container.size() " + container.size());
        totalStoryDuration = container.getTotalStoryDuration();
        durations = container.getStoryDurations();
        currentProgress = 0;
        currentStory = 0;
        nextProgress = 0;
        numStories = container.size();

        //currentduration stores the absolute theoretical value of the time of active progression.
        // for example, if we have two items where one is to be active for 3 seconds, then it
        // would have currentDuration = {3000, 3500} as total time is 3500
        currentDuration = new int[durations.length];
        // Each entry adds its own duration to the previous total, e.g. durations {2000, 4000,
        // 1000} give {2000, 6000, 7000}.
        for (int i = 0; i < durations.length; i++){
            if (i == 0){
                currentDuration[i] = durations[i];
            } else {
                currentDuration[i] = durations[i] + currentDuration[i-1];
            }
            Log.d(TAG, "currentDuration["+i+"] = " + currentDuration[i]);
        }

        // Called before the size check, so the progress view is set up and started even when no
        // files were found and the durations are empty.
        initProgressBar();
        if (container.size() > 0) {
            //logic actually starts from here

            //only start the container and
            // show the progress bar if item has files in it
            container.start();
            showProgressbar();
        } else {
            Log.d(TAG, "no files to play");
        }
    }

    // Touches that no view takes go to the gesture detector, so a fling closes the story.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets the event first; the default handling runs only if the detector did
        // not consume it.
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX , float distanceY) {
        Log.d(TAG, "onScroll: " + e1.toString()+ e2.toString());
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e){
        Log.d(TAG, "onDown: " + e.toString());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(TAG, "onFling: " + e1.toString()+ e2.toString());
        // Any fling the detector reports, in any direction, closes the story.
        endActivity();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "onLongPress: " + e.toString());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTapUp: " + e.toString());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d(TAG, "onShowPress: " + e.toString());
    }

    @Override
    public void onNext() {
        Log.d(TAG, "onNext()");
    }

    @Override
    public void onPrev() {
        Log.d(TAG, "onPrev()");
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "onComplete()");
    }

    /**
     * adds a story picture to container
     * @param file - file of the pic to be added to container
     */
    public void addStoryPicToContainer(File file) {
        // Every picture item shares the single ImageView; only the file path differs.
        StoryPic newStory = new StoryPic(image, file.getAbsolutePath(), StepStoryActivity.this);
        newStory.setOnCompleteListener(new StoryListener() {
            @Override
            public void onStoryComplete(int flag) {
                // MOVE_TO_NEXT steps the container and raises the progress view again;
                // STOP_PLAYING only pauses this item, unlike the container listener, which ends
                // the activity.
                if (flag == MOVE_TO_NEXT) {
                    container.next();
                    showProgressbar();
                } else if (flag == STOP_PLAYING) {
                    Log.d(TAG, "PIC: Flag = 1, pause");
                    newStory.pause();
                } else {
                    Log.d(TAG, "PIC: No flag");
                }
            }
        });
        container.addStory(newStory);
    }

    /**
     * adds a story vid to container
     * @param file - file of the vid to be added to container
     */
    public void addStoryVidToContainer(File file) {
        // Every video item shares the single VideoView, so only one video can be on screen at a
        // time.
        StoryVid newStory = new StoryVid(video,
                file.getAbsolutePath(), StepStoryActivity.this);
        newStory.setOnCompleteListener(new StoryListener() {
            @Override
            public void onStoryComplete(int flag) {
                if (flag == MOVE_TO_NEXT) {
                    container.next();
                    showProgressbar();
                } else if (flag == STOP_PLAYING) {
                    Log.d(TAG, "VID: Flag = 1, pause");
                    newStory.pause();
                } else {
                    Log.d(TAG, "VID: " + " No flag");
                }
            }
        });
        container.addStory(newStory);
    }

    private void showProgressbar() {
        // runOnUiThread runs at once on the UI thread and posts from other threads, so item
        // callbacks can call this from either.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                storiesProgressView.bringToFront();
            }
        });
    }

    private void initProgressBar() {
        // The progress view takes long durations, so each int is widened one by one.
        long[] durationsLong = new long[(durations.length)];
        for (int i = 0; i < durations.length; i++) {
            durationsLong[i] = durations[i];
        }
        // The count and durations are set before startStories begins animating the segments.
        storiesProgressView.setStoriesCount(numStories);
        storiesProgressView.setStoriesCountWithDurations(durationsLong);
        storiesProgressView.setStoriesListener(this);
        storiesProgressView.startStories();
    }

    private void loadContainer() {
        // For clickedID "42" this is the external storage root followed by "/Camera/42".
        String folderPath = Environment
                .getExternalStorageDirectory()
                .getAbsolutePath() + "/Camera/" + clickedID;
        File folder = new File(folderPath);
        // listFiles returns null when the path is not a readable directory; the file order it
        // gives is not defined, and the story follows it.
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles != null) {
            Log.d(TAG, "loading container from "+ folderPath + ", loading " + listOfFiles.length +" files");
            for (int i = 0; i < listOfFiles.length; i++) {
                String fileName = listOfFiles[i].getName();
                // Takes the text after the last dot and matches "mp4" case-sensitively, so
                // "clip.MP4" loads as a picture; a name with no dot is compared whole.
                if (fileName.substring(fileName.lastIndexOf('.') + 1).equals("mp4")) {
                    addStoryVidToContainer(listOfFiles[i]);
                } else {
                    addStoryPicToContainer(listOfFiles[i]);
                }
            }
        } else {
            Log.d(TAG, "no pic/vid file in user phone");
        }
    }

    /**
     * The current item, if one was started, is stopped before finish() so its playback does not
     * continue after the screen closes.
     */
    private void endActivity() {
        Log.d(TAG, "story end");
        // getCurrentItem is checked for null first, since nothing may have started, e.g. when the
        // folder was empty.
        if (container.getCurrentItem() != null && container.getCurrentItem().isPlaying()){
            container.stopCurrentitem();
        }
        finish();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "stepStory stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "stepStory destroy");
        // Releases the progress view's resources before the activity itself is torn down.
        storiesProgressView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through endActivity so a playing item is stopped like on the other exit paths.
        endActivity();
    }
}
