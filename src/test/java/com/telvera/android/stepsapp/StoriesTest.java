package com.telvera.android.stepsapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.StepStoryActivity;
import com.telvera.android.stepsapp.activities.StepStoryTestActivity;
import com.telvera.android.stepsapp.activities.StoryCaptureActivity;
import com.telvera.android.stepsapp.fragments.Fragment_Camera;
import com.telvera.android.stepsapp.objects.ActivityRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 41 to 45: capture and post photo and video stories, the camera fragment, the story players. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    private static final String PICTURE_LABEL = "5 mins ago";
    private static final String VIDEO_LABEL = "2 hrs ago";
    // stubs/data/video.mp4 lasts 2 s; a device's MediaMetadataRetriever reads that from the file.
    private static final int VIDEO_MS = 2000;

    /**
     * Job 41: Story in the ranking tab's social popup opens the capture screen; a tap on the camera
     * button takes a picture; its upload is stored and recorded, and the own picture plays it.
     */
    @Test
    public void photoStoryIsStoredAndRecorded() throws Exception {
        MainActivity main = Host.signIn().get();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts are not what the test looks at
        }
        main.findViewById(R.id.toolbar_right_box).performClick();
        TextView item = (TextView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.title_popup_list)).getChildAt(3);
        assertEquals("Story", item.getText().toString());
        item.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryCaptureActivity.class.getName(), open.getComponent().getClassName());
        long before = System.currentTimeMillis();
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        ActivityController<StoryCaptureActivity> controller = Robolectric.buildActivity(StoryCaptureActivity.class, open).setup();
        StoryCaptureActivity capture = controller.get();
        Host.idle();
        Context app = RuntimeEnvironment.getApplication();
        PendingIntent recognition = PendingIntent.getService(app, 1, new Intent(app, ActivityRecognizer.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(recognition);
        assertTrue((shadowOf(recognition).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

        View button = capture.findViewById(R.id.camera_button);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        Host.idle();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.preView).getVisibility());
        assertEquals(View.INVISIBLE, button.getVisibility());

        capture.findViewById(R.id.uploadPic).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("uploading successful", ShadowToast.getTextOfLatestToast());
        String name = onlyStory();
        Matcher m = Pattern.compile("(\\d+)_(\\d+)_\\.jpg").matcher(name);
        assertTrue(name, m.matches());
        long time = Long.parseLong(m.group(1));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // The slider, left untouched, shows its first value.
        assertEquals("1", m.group(2));
        File stored = stored(name);
        assertNotNull(BitmapFactory.decodeFile(stored.getPath()));

        // Where the phone cannot save (a file holds the Steps folder's name) the picture stays.
        new File(Environment.getExternalStorageDirectory(), "Steps").createNewFile();
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        Host.idle();
        capture.findViewById(R.id.savePic).performClick();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.preView).getVisibility());
        assertEquals("saving picture failed", ShadowToast.getTextOfLatestToast());
        // Leaving the screen ends its timer thread.
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threads.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }

        main.adapterViewPager.fragRank.mHeaderBar.findViewById(R.id.user_pic_box).performClick();
        Host.idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(StepStoryTestActivity.class.getName(), play.getComponent().getClassName());
        StepStoryTestActivity story = Robolectric.buildActivity(StepStoryTestActivity.class, play).setup().get();
        Host.idle();
        assertEquals(View.VISIBLE, story.findViewById(R.id.picStory).getVisibility());
        assertEquals("0 mins ago", ((TextView) story.findViewById(R.id.time_stamp)).getText().toString());
    }

    /** Job 42: holding the button records a video; its upload is stored, recorded and removed from the phone. */
    @Test
    public void videoStoryIsStoredAndRecorded() throws Exception {
        Host.login();
        // A phone without the Camera folder: the app makes it for the recording.
        File camera = new File(Environment.getExternalStorageDirectory(), "Camera");
        StoryCaptureActivity capture = startCapture();

        View button = capture.findViewById(R.id.camera_button);
        TextView indicator = capture.findViewById(R.id.pic_vid_indicator);
        // The finger stays down and moves; the app's 250 ms timer turns a long hold into recording.
        // The press's event is kept out of the pool, so the moves come in other objects.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < 50 && !indicator.getText().toString().equals("video mode"); i++) {
            Thread.sleep(100);
            touch(button, MotionEvent.ACTION_MOVE);
        }
        assertEquals("video mode", indicator.getText().toString());
        touch(button, MotionEvent.ACTION_UP);
        Host.idle();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.video_playback).getVisibility());

        capture.findViewById(R.id.uploadVid).performClick();
        Host.idle();
        assertEquals("uploading successful", ShadowToast.getTextOfLatestToast());
        String name = onlyStory();
        assertTrue(name, name.matches("\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.camera.video")).toPath()),
                Files.readAllBytes(stored(name).toPath()));
        assertEquals(0, camera.list().length);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.camera_face).getVisibility());

        // A hold past the 10 s limit: the limit stops the recording, and a later press takes no
        // picture; the held finger does not count towards the next hold, so a tap takes one.
        touch(button, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 150 && capture.findViewById(R.id.saveVid).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            touch(button, MotionEvent.ACTION_MOVE);
            Host.idle();
        }
        assertEquals(View.VISIBLE, capture.findViewById(R.id.saveVid).getVisibility());
        Thread.sleep(1000);
        capture.findViewById(R.id.saveVid).performClick();
        touch(button, MotionEvent.ACTION_DOWN);
        Host.idle();
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.preView).getVisibility());
        touch(button, MotionEvent.ACTION_MOVE);
        assertEquals("", indicator.getText().toString());
        touch(button, MotionEvent.ACTION_UP);
        Host.idle();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.preView).getVisibility());
    }

    /**
     * Job 43: the camera fragment, hosted over the main screen as a page would host it. It comes up
     * in standby; nothing in the app calls setCameraMode, so the test does what a hosting page would.
     */
    @Test
    public void cameraFragmentTakesPostsAndRecords() throws Exception {
        ActivityController<MainActivity> controller = Host.signIn();
        MainActivity main = controller.get();
        // A phone without the Camera folder: the app makes it for the recording.
        Fragment_Camera fragment = new Fragment_Camera();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Host.idle();
        View root = fragment.getView();
        CameraView camera = root.findViewById(R.id.camera);
        View button = root.findViewById(R.id.camera_button);
        // Standby: the camera is not open, so a tap takes no picture.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        Host.idle();
        assertEquals(View.GONE, root.findViewById(R.id.preView).getVisibility());

        fragment.setCameraMode();
        Host.idle();
        assertEquals(View.VISIBLE, camera.getVisibility());
        root.findViewById(R.id.camera_flip).performClick();
        root.findViewById(R.id.camera_flash).performClick();
        assertEquals(Facing.FRONT, camera.getFacing());
        assertEquals(Flash.ON, camera.getFlash());

        long before = System.currentTimeMillis();
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        Host.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.preView).getVisibility());
        root.findViewById(R.id.add_story).performClick();
        Host.idle();
        assertEquals("upload success!", ShadowToast.getTextOfLatestToast());
        String name = onlyStory();
        Matcher m = Pattern.compile("(\\d+)_(\\d+)_\\.jpg").matcher(name);
        assertTrue(name, m.matches());
        assertTrue(name, Long.parseLong(m.group(1)) >= before);
        assertEquals("1", m.group(2));
        assertTrue(stored(name).isFile());
        assertEquals(View.VISIBLE, camera.getVisibility());

        touch(button, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("video mode", ((TextView) root.findViewById(R.id.pic_vid_indicator)).getText().toString());
        touch(button, MotionEvent.ACTION_UP);
        Host.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.video_playback).getVisibility());
        // The video, not the earlier picture, is added to the story.
        root.findViewById(R.id.add_story).performClick();
        Host.idle();
        String stories = Host.read("step_story_metadata/10001").toString();
        String video = stories.replaceAll(".*=(\\d+\\.mp4).*", "$1");
        assertArrayEquals(stories, Files.readAllBytes(new File(System.getProperty("stubs.camera.video")).toPath()),
                Files.readAllBytes(stored(video).toPath()));

        touch(camera, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Scanning...", ((TextView) root.findViewById(R.id.pic_vid_indicator)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.barcode).getVisibility());
        // Letting go ends the scan; leaving the app lets the camera go.
        touch(camera, MotionEvent.ACTION_UP);
        Host.idle();
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertTrue(camera.isStarted());
        controller.pause().stop();
        assertFalse(camera.isStarted());
    }

    /** Job 44: a story of a picture and a video plays each in turn (picture 3 s, video to its end), then closes. */
    @Test
    public void storyPlaysPictureAndVideoThenCloses() throws Exception {
        StepStoryTestActivity story = startStory();
        TextView label = story.findViewById(R.id.time_stamp);
        assertEquals("Sam Rivera", ((TextView) story.findViewById(R.id.user_name)).getText().toString());
        String first = label.getText().toString();
        for (int i = 0; i < 2; i++) {
            assertFalse(story.isFinishing());
            if (label.getText().toString().equals(PICTURE_LABEL)) {
                assertEquals(View.VISIBLE, story.findViewById(R.id.picStory).getVisibility());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
                assertEquals(PICTURE_LABEL, label.getText().toString());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            } else {
                assertEquals(VIDEO_LABEL, label.getText().toString());
                VideoView video = story.findViewById(R.id.videoStory);
                assertTrue(shadowOf(video).getVideoPath().endsWith(".mp4"));
                endVideo(video);
            }
            if (i == 0) {
                assertNotEquals(first, label.getText().toString());
            }
        }
        assertTrue(story.isFinishing());
    }

    /**
     * Job 44: the stories play oldest first; tapping the right side shows the next story, the left
     * side the previous; a swipe down closes.
     */
    @Test
    public void tapsStepThroughStoryAndSwipeDownCloses() throws Exception {
        StepStoryTestActivity story = startStory(40, 7, 90, 20);
        TextView label = story.findViewById(R.id.time_stamp);
        List<String> order = new ArrayList<>();
        order.add(label.getText().toString());
        story.findViewById(R.id.prevStory).performClick();
        assertEquals(order.get(0), label.getText().toString());
        for (int i = 0; i < 5; i++) {
            story.findViewById(R.id.nextStory).performClick();
            order.add(label.getText().toString());
        }
        assertEquals(Arrays.asList(VIDEO_LABEL, "1 hrs ago", "40 mins ago", "20 mins ago", "7 mins ago", PICTURE_LABEL), order);
        story.findViewById(R.id.nextStory).performClick();
        assertEquals(PICTURE_LABEL, label.getText().toString());
        story.findViewById(R.id.prevStory).performClick();
        assertEquals("7 mins ago", label.getText().toString());

        swipeDown(story);
        assertTrue(story.isFinishing());
    }

    /** Job 45: the older player (nothing starts it) shows the folder's stories; next/prev step, next on the last closes. */
    @Test
    public void olderPlayerStepsThroughStoriesAndCloses() throws Exception {
        storyFiles("10002");
        StepStoryActivity story = startOlderPlayer();
        View image = story.findViewById(R.id.StoryPic);
        VideoView video = story.findViewById(R.id.videoview);
        story.findViewById(R.id.next).performClick();
        Host.idle();
        // The story left behind is hidden and the next one shown.
        boolean pictureFirst = image.getVisibility() == View.GONE;
        assertEquals(pictureFirst ? View.VISIBLE : View.GONE, video.getVisibility());
        assertEquals(pictureFirst ? View.GONE : View.VISIBLE, image.getVisibility());
        story.findViewById(R.id.prev).performClick();
        Host.idle();
        assertEquals(pictureFirst ? View.VISIBLE : View.GONE, image.getVisibility());
        assertEquals(pictureFirst ? View.GONE : View.VISIBLE, video.getVisibility());
        story.findViewById(R.id.next).performClick();
        Host.idle();
        assertFalse(story.isFinishing());
        story.findViewById(R.id.next).performClick();
        Host.idle();
        assertTrue(story.isFinishing());
    }

    /** Job 44: a story with no files on the phone closes; a video whose length can't be read steps on to the next story. */
    @Test
    public void emptyStoryClosesAndUnreadableVideoStepsOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StepStoryTestActivity.class)
                .putExtra("clickedId", "10002").putExtra("name", "Sam Rivera");
        assertTrue(Robolectric.buildActivity(StepStoryTestActivity.class, intent).setup().get().isFinishing());

        File folder = new File(Environment.getExternalStorageDirectory(), "Camera/10002");
        folder.mkdirs();
        long now = System.currentTimeMillis();
        Files.copy(new File(System.getProperty("stubs.camera.video")).toPath(),
                new File(folder, (now - TimeUnit.HOURS.toMillis(2)) + ".mp4").toPath());
        Files.copy(new File(System.getProperty("stubs.camera.picture")).toPath(),
                new File(folder, (now - TimeUnit.MINUTES.toMillis(5)) + "_3_.jpg").toPath());
        StepStoryTestActivity story = Robolectric.buildActivity(StepStoryTestActivity.class, intent).setup().get();
        Host.idle();
        story.findViewById(R.id.nextStory).performClick();
        assertEquals(PICTURE_LABEL, ((TextView) story.findViewById(R.id.time_stamp)).getText().toString());
        assertEquals(ShadowVideoView.STOP, shadowOf((VideoView) story.findViewById(R.id.videoStory)).getCurrentVideoState());
    }

    /** Job 45: in the older player a picture that can't be decoded and a video whose length can't be read show in turn. */
    @Test
    public void olderPlayerShowsUnreadableFilesInTurn() throws Exception {
        // The decoder gives null for a file that holds no picture, as a device's does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File folder = new File(Environment.getExternalStorageDirectory(), "Camera/10002");
        folder.mkdirs();
        assertTrue(new File(folder, "1_3_.jpg").createNewFile());
        Files.copy(new File(System.getProperty("stubs.camera.video")).toPath(), new File(folder, "2.mp4").toPath());
        StepStoryActivity story = startOlderPlayer();
        View image = story.findViewById(R.id.StoryPic);
        View video = story.findViewById(R.id.videoview);
        for (int id : new int[] {R.id.next, R.id.prev, R.id.next}) {
            story.findViewById(id).performClick();
            Host.idle();
            assertTrue((image.getVisibility() == View.VISIBLE) != (video.getVisibility() == View.VISIBLE));
        }
        assertFalse(story.isFinishing());
        story.findViewById(R.id.next).performClick();
        Host.idle();
        assertTrue(story.isFinishing());
    }

    // --- shared steps ---

    private static StoryCaptureActivity startCapture() {
        StoryCaptureActivity capture = Robolectric.buildActivity(StoryCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoryCaptureActivity.class)).setup().get();
        Host.idle();
        return capture;
    }

    /**
     * A friend's story as the ranking leaves it on the phone before opening the player: a picture and
     * a video, and a picture for each of the further ages in minutes.
     */
    private static void storyFiles(String id, int... minutes) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Camera/" + id);
        folder.mkdirs();
        long now = System.currentTimeMillis();
        for (int m : minutes) {
            Files.copy(new File(System.getProperty("stubs.camera.picture")).toPath(),
                    new File(folder, (now - TimeUnit.MINUTES.toMillis(m)) + "_3_.jpg").toPath());
        }
        File picture = new File(folder, (now - TimeUnit.MINUTES.toMillis(5)) + "_3_.jpg");
        File video = new File(folder, (now - TimeUnit.HOURS.toMillis(2)) + ".mp4");
        Files.copy(new File(System.getProperty("stubs.camera.picture")).toPath(), picture.toPath());
        Files.copy(new File(System.getProperty("stubs.camera.video")).toPath(), video.toPath());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(VIDEO_MS));
    }

    private static StepStoryTestActivity startStory(int... minutes) throws Exception {
        storyFiles("10002", minutes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StepStoryTestActivity.class)
                .putExtra("clickedId", "10002").putExtra("name", "Sam Rivera");
        StepStoryTestActivity story = Robolectric.buildActivity(StepStoryTestActivity.class, intent).setup().get();
        Host.idle();
        return story;
    }

    /** The older player, opened on the story files of user 10002. */
    private static StepStoryActivity startOlderPlayer() {
        StepStoryActivity story = Robolectric.buildActivity(StepStoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StepStoryActivity.class).putExtra("clickedId", "10002"))
                .setup().get();
        Host.idle();
        return story;
    }

    /** The player's video reaches its end after its length, and VideoView reports completion. */
    private static void endVideo(VideoView video) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS));
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        Host.idle();
    }

    private static void swipeDown(Activity activity) {
        long now = SystemClock.uptimeMillis();
        int[] ys = {300, 600, 900};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], 500, ys[i], 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        Host.idle();
    }

    /**
     * Delivers one touch as the framework's input queue does: the event is recycled after dispatch,
     * so the next touch reuses the same MotionEvent object.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The one story recorded for the user: step_story_metadata/10001/<stem>/<push> = name. */
    private static String onlyStory() {
        Map<?, ?> stories = (Map<?, ?>) Host.read("step_story_metadata/10001");
        assertNotNull(stories);
        assertEquals(stories.toString(), 1, stories.size());
        Map.Entry<?, ?> story = stories.entrySet().iterator().next();
        Map<?, ?> pushed = (Map<?, ?>) story.getValue();
        assertEquals(1, pushed.size());
        String name = (String) pushed.values().iterator().next();
        assertEquals(story.getKey(), name.split("\\.")[0]);
        return name;
    }

    private static File stored(String name) {
        File file = new File(System.getProperty("stubs.firebase.storage"), "StepStory/10001/" + name);
        assertTrue(file.getPath(), file.isFile());
        return file;
    }
}
