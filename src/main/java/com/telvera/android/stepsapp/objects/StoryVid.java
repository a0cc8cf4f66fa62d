package com.telvera.android.stepsapp.objects;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.VideoView;

/**
 * Wraps one video file shown in a shared VideoView. isPlaying tracks this object's own state, not
 * the view's.
 */
public class StoryVid extends Story {
    private String TAG = "StoryVid";
    private VideoView video;
    private MediaMetadataRetriever retriever;
    private StoryListener onCompleteListener;

    public StoryVid(VideoView videoView, String filePath, Activity parent){
        retriever = new MediaMetadataRetriever();
        this.parent = parent;
        this.filePath = filePath;
        isPlaying = false;
        this.video = videoView;
        load(this.filePath);
        // The path is given to both the view and the retriever. The retriever only supplies the
        // duration. If the file has no readable duration metadata, duration stays 0.
        readDuration();

        this.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "video is ready");
            }
        });

        // Returning false makes MediaPlayer call the completion listener after an error, so a
        // failed video still advances to the next story.
        this.video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "video encountered an error " + what + " " + extra);
                return false;
            }
        });

        this.video.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "video finished");
                isPlaying = false;
                // Reset before stop(), which notifies the listener and hides the view.
                mp.reset();
                stop(MOVE_TO_NEXT);
            }
        });
    }

    @Override
    public void play(){
        Log.d(TAG, "StoryVid play()");

        // The path is set again, since the shared view may hold another story's path or none
        // after stopPlayback.
        parent.runOnUiThread(new Runnable() {
            public void run() {
                video.setVideoPath(filePath);
                video.setVisibility(View.VISIBLE);
                video.bringToFront();
            }
        });

        // Duration is read again on every play, so it follows the current filePath.
        readDuration();

        video.start();
        isPlaying = true;

        Log.d(TAG, "is video playing " + video.isPlaying());
    }

    @Override
    public void play(LruCache mMemoryCache) {
        isPlaying = true;

        readDuration();

        // Exceptions from reading metadata are only logged; the video is still shown and started.
        parent.runOnUiThread(new Runnable() {
            public void run() {
                video.setVideoPath(getFilePath());
                video.setVisibility(View.VISIBLE);
                video.bringToFront();
            }
        });

        Log.d(TAG, "calling start");

        video.start();

        Log.d(TAG, "after start");
    }

    // Reads the duration in ms from the file's metadata; an unreadable one is only logged and
    // leaves duration as it was.
    private void readDuration() {
        try{
            retriever.setDataSource(filePath);
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        catch(Exception e){
            Log.d(TAG,"error: " + e);
        }
    }

    @Override
    public void stop(int flag){
        if(flag == STOP_PLAYING){
            Log.d(TAG, "storyVid finished w/FLAG = STOP_PLAYING");
        }
        else if(flag == MOVE_TO_NEXT){
            Log.d(TAG, "storyVid finished w/FLAG = MOVE_TO_NEXT");
        }
        else{
            Log.d(TAG, "storyVid finished w/FLAG = UNKNOWN");
        }

        video.stopPlayback();
        isPlaying = false;
        // onCompleteListener must be set before any MOVE_TO_NEXT stop. Other flags only stop and
        // hide the video.
        if(flag == MOVE_TO_NEXT)
            onCompleteListener.onStoryComplete(flag);

        parent.runOnUiThread(new Runnable() {
            public void run() {
                video.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Changes only the flag. The view is not started or stopped.
     */
    public void setPlayingStatus(boolean flag){
        isPlaying = flag;
    }

    public void load(String filePath){
        video.setVideoPath(filePath);
    }

    public void setOnCompleteListener(StoryListener listener) {
        onCompleteListener = listener;
    }

    @Override
    public boolean isPlaying(){
        return isPlaying;
    }

    @Override
    public void pause(){
        Log.d(TAG, "StoryVid pause");
        isPlaying = false;
        // stopPlayback releases the player, so playing again needs the path set again, as both
        // play methods do.
        video.stopPlayback();

        parent.runOnUiThread(new Runnable() {
            public void run() {
                video.setVisibility(View.GONE);
            }
        });
    }
}
