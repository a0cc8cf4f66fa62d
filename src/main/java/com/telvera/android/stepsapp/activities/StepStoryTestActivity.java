/*
 * Plays a list of stored pictures and videos one after another as a full-screen story viewer with
 * a segmented progress bar. onCreate reads the id and name extras, fills the item list from a
 * folder on external storage, sets up the progress bar and plays the first item. play() shows a
 * picture for a fixed time with a CountDownTimer, or a video in the VideoView. When that timer
 * ends, or when a video completes, control goes to onCurrentStoryComplete, which either advances
 * through next() or closes the activity. The next and prev taps stop the current item, move
 * currentIndex and rebuild the progress bar, and a downward swipe closes the viewer.
 */
package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.pwittchen.swipe.library.rx2.Swipe;
import com.github.pwittchen.swipe.library.rx2.SwipeListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.shts.android.storiesprogressview.StoriesProgressView;

/**
 * Implements StoriesListener so the progress view can report its events; those callbacks only log,
 * and advancing is driven by playback ends and taps instead.
 */
public class StepStoryTestActivity extends Activity implements StoriesProgressView.StoriesListener {

    /**
     * Renders every video item in play(); the ExoPlayer view below stays hidden.
     */
    private VideoView video;
    public TextView userName;
    public TextView timeStamp;

    /**
     * Type tags stored in each Item: loadContainerLocal assigns these fields, and play and
     * stopCurrent branch on them.
     */
    private String VIDEO = "video";
    private String PIC = "picture";

    /**
     * Shared by the chunk data source that buildMediaSource creates.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private PlayerView playerview;
    private SimpleExoPlayer player;
    private View prev;
    private View next;
    private ImageView image;
    private StoriesProgressView storiesProgressView;

    private String TAG = "StepStoryTestActivity";

    /**
     * Per-item durations in milliseconds, in container order, as returned by getStoryDurations.
     */
    private int[] durations;
    /**
     * Running totals of durations: for durations {3000, 5000, 0} this becomes {3000, 8000, 8000}.
     */
    private int[] currentDuration;
    /**
     * Set at the end of loadContainerLocal; initProgressBar only configures the bar when it is
     * above zero.
     */
    private int numStories;
    /**
     * Timer of the picture now shown; stopCurrent cancels it when leaving a picture, and onDestroy
     * cancels it so a closed viewer does not advance.
     */
    private CountDownTimer timer;
    /**
     * How long a picture stays on screen in milliseconds; local picture items also record this as
     * their duration.
     */
    private int picDuration = 3*1000;
    private Swipe swipe; //swipe down library
    public Toast toast;

    //firebase items
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * Valid from 0 to container.size() - 1 while the container is not empty; next, prev and the
     * skip in play change it.
     */
    private int currentIndex = 0; //index of the story currently shown
    /**
     * Filled from the "clickedId" extra; it names the local folder and the database and storage
     * paths.
     */
    private String id = ""; //string id of events
    /**
     * Filled from the "name" extra and given to every local item, so userName shows it.
     */
    private String name = "";

    private ArrayList<Item> container = new ArrayList<>(); //array of file list item

    /**
     * One retriever is reused for every mp4 in loadContainerLocal and released in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /**
     * Order matters: the container must be loaded before durations are read, and the progress bar
     * is configured before start() plays item 0.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_story_test);

        // Only a completed downward swipe acts; the other swipe callbacks return true without
        // doing anything.
        swipe = new Swipe();
        swipe.setListener(new SwipeListener() {
            @Override public void onSwipingLeft(final MotionEvent event) {}

            @Override public boolean onSwipedLeft(final MotionEvent event) {
                return true;
            }

            @Override public void onSwipingRight(final MotionEvent event) {}

            @Override public boolean onSwipedRight(final MotionEvent event) {
                return true;
            }

            @Override public void onSwipingUp(final MotionEvent event) {}

            @Override public boolean onSwipedUp(final MotionEvent event) {
                return true;
            }

            @Override public void onSwipingDown(final MotionEvent event) {}

            @Override public boolean onSwipedDown(final MotionEvent event) {
                endActivity();
                return true;
            }
        });

        storiesProgressView = findViewById(R.id.progressBar);
        playerview = findViewById(R.id.playerView);
        image = findViewById(R.id.picStory);
        userName = findViewById(R.id.user_name);
        timeStamp = findViewById(R.id.time_stamp);

        //exoplayer setup
        player = ExoPlayerFactory.newSimpleInstance(this);

        video = findViewById(R.id.videoStory);
        // Starts the video once it is prepared, in addition to the start() call that play makes
        // right after setting the path.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                video.start();
            }
        });
        // Resetting the MediaPlayer before advancing lets the VideoView take the next path;
        // completion goes through the same path as a finished picture timer.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                onCurrentStoryComplete();
            }
        });

        // Hidden until play() shows a picture.
        image.setVisibility(View.INVISIBLE);

        prev = findViewById(R.id.prevStory);
        prev.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "prev");
                prev();
            }
        });

        next = findViewById(R.id.nextStory);
        next.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "next");
                next();
            }
        });

        // The player is attached to a view that stays invisible, so nothing rendered through it is
        // seen.
        playerview.setPlayer(player);
        playerview.setVisibility(View.INVISIBLE);

        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // A finished ExoPlayer playback advances the same way as a completed VideoView.
                if (playbackState == player.STATE_ENDED) {
                    Log.d(TAG, "state ended");
                    onCurrentStoryComplete();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // If the intent has no extras, getExtras() returns null, the exception is caught, and id
        // and name keep their empty defaults.
        try {
            id = getIntent().getExtras().getString("clickedId");
            name = getIntent().getExtras().getString("name");
            Log.d(TAG, "clicked id is " + id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadContainerLocal();

        durations = getStoryDurations();
        // Running total example: with durations {3000, 5000}, index 0 holds 3000 and index 1 holds
        // 5000 + 3000 = 8000.
        currentDuration = new int[durations.length]; //store stories running time
        //convert from 'this story duration' to 'all story duration time so far'
        for (int i = 0; i < durations.length; i++) {
            if (i == 0) {
                currentDuration[i] = durations[i];
            } else {
                currentDuration[i] = durations[i] + currentDuration[i-1];
            }
            Log.d(TAG, "currentDuration["+i+"] = " + currentDuration[i]);
        }

        initProgressBar();
        start();
    }
    //------------------------------------------------------------------------------------------------------

    //start playing the first story
    private void start(){
        // If the folder held no files, the activity finishes at once instead of indexing an empty
        // list.
        Log.d(TAG, "starting story");
        // With no items there is nothing to show, so the viewer closes.
        if (container.isEmpty()) {
            endActivity();
            return;
        }
        play(container.get(0));
    }

    /**
     * Both a downward swipe and the end of the last item close the viewer here; finish() leads to
     * onDestroy, which does the cleanup.
     */
    private void endActivity(){
        finish();
    }

    //call next will force user to the next iteration even if current is playing
    private void next() {
        // On the last item this is a no-op, which is why onCurrentStoryComplete checks for the
        // last index before calling next().
        if (currentIndex == container.size() - 1) {
            return;
        }
        // stopCurrent reads the type of the item at currentIndex, so it must run before the index
        // moves.
        stopCurrent(); //stop current story
        currentIndex++;
        play(container.get(currentIndex));

        //rebuild the progress bar from scratch
        storiesProgressView.pause();
        // The bar is torn down and configured again with the same durations, then started from the
        // new index.
        storiesProgressView.destroy();

        // The progress view takes long durations, so the int values from getStoryDurations are
        // copied into a long array.
        long[] tempDuration = new long[getStoryDurations().length];
        for (int i = 0; i < getStoryDurations().length; i++) {
            tempDuration[i] = getStoryDurations()[i];
        }

        storiesProgressView.setStoriesCount(container.size()); // <- set stories
        storiesProgressView.setStoriesCountWithDurations(tempDuration);
        storiesProgressView.setStoriesListener(this); // <- set listener
        storiesProgressView.startStories(); // <- start progress
        // Passing currentIndex places the bar at the story now playing instead of its first
        // segment.
        storiesProgressView.startStories(currentIndex);
    }

    /**
     * Keeps the prev and next tap areas above the image or video, which play() brings to the
     * front.
     */
    private void bringUItoFront() {
        prev.bringToFront();
        next.bringToFront();
    }

    /**
     * Mirrors next(): it does nothing at index 0, otherwise it stops the current item, steps back,
     * plays that item and rebuilds the bar.
     */
    private void prev() {
        if (currentIndex == 0) {
            return;
        }
        stopCurrent(); //stop current story
        currentIndex--;
        play(container.get(currentIndex));

        //rebuild the progress bar from scratch
        storiesProgressView.pause();
        storiesProgressView.destroy();

        long[] tempDuration = new long[getStoryDurations().length];
        for (int i = 0; i < getStoryDurations().length; i++) {
            tempDuration[i] = getStoryDurations()[i];
        }

        storiesProgressView.setStoriesCount(container.size()); // <- set stories
        storiesProgressView.setStoriesCountWithDurations(tempDuration);
        storiesProgressView.setStoriesListener(this); // <- set listener
        storiesProgressView.startStories(); // <- start progress
        storiesProgressView.startStories(currentIndex);
    }

    /**
     * Videos stop both players; pictures cancel the timer so the old picture does not advance the
     * viewer after the switch.
     */
    private void stopCurrent() {
        if (container.get(currentIndex).getType().equals(VIDEO)) {
            Log.d(TAG, "stopping player");
            player.stop();
            video.stopPlayback();
        } else {
            timer.cancel();
        }
    }

    /**
     * Pictures are shown in the ImageView with a picDuration timer, and everything else plays in
     * the VideoView; afterwards the overlays are raised and filled from the item.
     */
    private void play(final Item item) {
        if (item.getType() == PIC) {
            if (item.getIsOnline()){
                Log.d(TAG, "image name is " + item.getUriPath().getPath());
                Picasso.get().load(item.getUriPath())
                        .networkPolicy(NetworkPolicy.OFFLINE).noFade().noPlaceholder().into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "loading from memory");
                        image.setVisibility(View.VISIBLE);
                        image.bringToFront();

                        //image timer
                        timer = new CountDownTimer(picDuration, 1000) {

                            public void onTick(long millisUntilFinished) {
                                Log.d(TAG, "timer ticking " + millisUntilFinished/1000+" seconds left");
                            }

                            public void onFinish() {
                                onCurrentStoryComplete();
                            }
                        };
                        timer.start();
                    }
                    @Override
                    public void onError(Exception e) {
                        //Try again online
                        Log.d(TAG, "loading from network");
                        // This load has no callback, so the timer below starts at once and the
                        // picture's time runs while it downloads.
                        Picasso.get().load(item.getUriPath())
                                .noFade().noPlaceholder().into(image);
                        image.setVisibility(View.VISIBLE);
                        image.bringToFront();

                        //image timer
                        timer = new CountDownTimer(picDuration, 1000) {

                            public void onTick(long millisUntilFinished) {
                                Log.d(TAG, "timer ticking " + millisUntilFinished/1000+" seconds left");
                            }

                            public void onFinish() {
                                onCurrentStoryComplete();
                            }
                        };
                        timer.start();
                    }
                });
            } else {
                //loads from disk
                try {
                    image.setImageBitmap(BitmapFactory.decodeFile(item.getFilePath()));
                    image.setVisibility(View.VISIBLE);
                    image.bringToFront();

                    //image timer
                    timer = new CountDownTimer(picDuration, 1000) {

                        public void onTick(long millisUntilFinished) {
                            Log.d(TAG, "timer ticking " + millisUntilFinished/1000+" seconds left");
                        }

                        public void onFinish() {
                            onCurrentStoryComplete();
                        }
                    };
                    timer.start();
                } catch (Exception e) {
                    //skip photo if there is no file in user device
                    Log.d(TAG, "file error " + e.getMessage());
                    // When showing the file throws, the index moves on and the following item is
                    // played directly, with no stopCurrent and no progress bar rebuild.
                    currentIndex++;
                    play(container.get(currentIndex));
                    return;
                }
            }
        } else {
            // Both branches load the item's file path into the VideoView; the online branch only
            // adds a catch that logs the error.
            if (item.getIsOnline()) {
                try {
                    video.setVideoPath(item.getFilePath());
                    video.setVisibility(View.VISIBLE);
                    video.bringToFront();

                    // Playback is started right away; the onPrepared listener calls start() again
                    // once the video is ready.
                    video.start();
                } catch (Exception e) {
                    Log.d(TAG, "invalid address " + e.getMessage());
                }
            } else {
                video.setVideoPath(item.getFilePath());
                video.setVisibility(View.VISIBLE);
                video.bringToFront();

                video.start();
            }
        }

        // The media was just brought to the front, so the progress bar and text overlays are
        // raised again to stay visible.
        storiesProgressView.bringToFront();
        userName.setText(item.getName());
        timeStamp.setText(item.getTime());
        userName.bringToFront();
        timeStamp.bringToFront();
    }

    //prepare video for playback
    private MediaSource buildMediaSource(Uri uri) {
        // Builds a DASH source: the manifest is fetched with a plain HTTP factory, and media
        // chunks use a factory that reports to the shared bandwidth meter.
        DefaultHttpDataSourceFactory manifestDataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer-Step");
        DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(
                new DefaultHttpDataSourceFactory("exoplayer-Step", BANDWIDTH_METER));
        return new DashMediaSource.Factory(
                dashChunkSourceFactory, manifestDataSourceFactory).
                createMediaSource(uri);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A closed viewer must not go on to the next story.
        if (timer != null) {
            timer.cancel();
        }
        // Stops the VideoView and releases both the ExoPlayer and the metadata retriever when the
        // activity goes away.
        video.stopPlayback();
        releasePlayer();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------------
    //storiesprogressview methods

    private void onCurrentStoryComplete() { //called when one off the stories progress ends
        // Shared end point for the picture timer, VideoView completion and ExoPlayer's ended
        // state: after the last item the viewer closes, otherwise it advances.
        if (currentIndex == container.size() - 1){
            endActivity();
        } else {
            next();
            storiesProgressView.bringToFront();
        }
    }

    /**
     * Converts the int durations to the long array the progress view needs and starts it from the
     * first segment; with zero items the bar is left unset and start() closes the viewer.
     */
    private void initProgressBar() {
        //transform integer array duration into long array
        long[] tempDuration = new long[durations.length];
        for (int i = 0; i < durations.length; i++) {
            tempDuration[i] = durations[i];
        }
        Log.d(TAG, "duration is " + durations);
        if (numStories > 0) {
            storiesProgressView.setStoriesCount(numStories); // <- set stories
            storiesProgressView.setStoriesCountWithDurations(tempDuration);
            storiesProgressView.setStoriesListener(this); // <- set listener
            storiesProgressView.startStories(); // <- start progress
        } else {
            Log.e(TAG, "numStories = 0");
        }
    }

    private void loadContainerFromCloud() {
        //look up the story file names in the database and fetch their download urls from storage

        final StorageReference pathReference = storage.getReference().child("StepStory/"+id+"/");
        DatabaseReference stepStoryMedataRef = database.getReference().child("step_story_metadata").child(id);
        stepStoryMedataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    final int total = (int) dataSnapshot.getChildrenCount();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        if (child != null) {
                            // Parsing example: a child value printing as "{file=cat.mp4}" gives
                            // "cat.mp4}" after the first "=", then "cat.mp4" once the last
                            // character is dropped, then ["cat", "mp4"].
                            String name = child.getValue().toString().split("=")[1]; //get name in the form "cat.mp4"
                            name = name.substring(0, name.length() - 1);
                            final String[] realName = name.split("\\.");
                            Log.d(TAG, "name is " + realName[0] + "." + realName[1]);
                            pathReference.child(realName[0] + "." + realName[1]).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri downloadUrl) { //when we successfully retrieve the object, store it in arraylist
                                    String type = realName[1].equals("mp4")? VIDEO : PIC;
                                    // Cloud items get an empty file path, the download Uri, online
                                    // = true and a duration of 0.
                                    Item item = new Item("",downloadUrl, type, true, 0); //TODO get number of seconds of video
                                    container.add(item);
                                    // start() runs only when every child has produced an item; if
                                    // any URL lookup fails, the count stays short and start() is
                                    // not called from here.
                                    if (container.size() == total) { //wait for firebase to retrieve all stories then start
                                        start();
                                    }
                                    Log.d(TAG, "container size is " + container.size());
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d(TAG, "getting downloadURL error " + e.getMessage());
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //load container from phone video folder
    private void loadContainerLocal() {
        // The folder is <external storage>/Camera/<id>; listFiles returns null when it is missing
        // or not a directory, which leaves the container empty.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera/"+id; //check the saved external storage

        File f = new File(path);
        File[] DCIMFiles = f.listFiles();

        if (DCIMFiles != null) {
            // The names begin with the story's time in ms: sorted, the oldest plays first.
            Arrays.sort(DCIMFiles);

            for (int i = 0; i < DCIMFiles.length; i++) { //mp4 files become videos, everything else pictures
                // The file's name is split on dots, and the type comes from the text after the
                // last dot.
                String[] tempName = DCIMFiles[i].getName().split("\\.");

                // Example: "123_x.jpg" splits into ["123_x", "jpg"] and becomes a picture; a name
                // with no dot yields itself as the last part and is also treated as a picture.
                String type = tempName[tempName.length - 1];
                int time;
                if (type.equals("mp4")) {
                    time = 0;
                    type = VIDEO;
                    try {
                        retriever.setDataSource(DCIMFiles[i].getAbsolutePath());
                        // The metadata duration is in milliseconds. If reading it fails, time
                        // stays 0 and the video plays to its end.
                        time = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (Exception e) {
                        Log.d(TAG, "excetion loading mp4 file " + e.getMessage());
                    }
                } else {
                    time = picDuration;
                    Log.d(TAG, "time is " + time);
                    type = PIC;
                }

                //container will have full path while uri path is null
                Item item = new Item(DCIMFiles[i].getAbsolutePath(), null, type, false, time, name, convertTime(DCIMFiles[i].getName()));
                container.add(item);
            }
        } else {
            Log.d(TAG, "no pic/vid file in user phone");
        }

        // Counted after loading so initProgressBar knows how many segments to create.
        numStories = container.size();
    }

    /**
     * The null check and reset make a second call a no-op.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    //duration of all items in container
    public int[] getStoryDurations() {
        // Builds a new array on each call, in container order; cloud items and videos whose
        // metadata could not be read contribute 0.
        final int itemCount = container.size();
        final int[] durations = new int[itemCount];

        for (int i = 0; i < itemCount; i++)
            durations[i] = container.get(i).getDuration();

        return durations;
    }

    /**
     * Progress view callbacks only log; taps, timers and video completion drive navigation.
     */
    @Override public void onNext() {
        Log.d(TAG, "onNext()");
    }

    @Override public void onPrev() {
        Log.d(TAG, "onPrev()");
    }

    @Override public void onComplete() { //on last story complete
        Log.d(TAG, "onComplete()");
    }
    //--------------------------------------------------------------------------------------

    public void updateToast(String message) {
        // Cancels the previous toast so a new message replaces it instead of queuing behind it.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
        Log.d(TAG, message);
    }

    //pass touch events on to the swipe detector
    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // The swipe detector sees every touch first, and normal dispatch still runs so the prev
        // and next views keep receiving clicks.
        swipe.dispatchTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Reads the leading milliseconds from a file name, up to the first "_" or else the first ".",
     * and returns the age as whole hours or minutes; any parse failure returns "".
     */
    public String convertTime(final String string) {
        String result = "";
        try {
            String subString;
            if (string.contains("_")) {
                subString = string.substring(0,string.indexOf("_"));
            } else {
                // A name with neither "_" nor "." gives indexOf -1, substring throws, and the
                // empty result is returned.
                subString = string.substring(0, string.indexOf(".")); //cut off .mp4
            }
            Log.d(TAG, "subString: " + subString);

            long millis = Long.parseLong(subString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Difference from now in milliseconds; 5,400,000 ms is 90 minutes, which is 60 or
            // more, so the result is "1 hrs ago" with hours truncated.
            long difference = calendar.getTimeInMillis() - millis;

            //only minutes and hours are shown
            if (TimeUnit.MILLISECONDS.toMinutes(difference) >= 60) {
                result = String.format("%d hrs ago",
                        TimeUnit.MILLISECONDS.toHours(difference));
            } else {
                // Below one hour, minutes are truncated: 1,500,000 ms gives "25 mins ago".
                result = String.format("%d mins ago",
                        TimeUnit.MILLISECONDS.toMinutes(difference));
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        }

        Log.d(TAG, "time stamp: " + result);
        return result;
    }
}
