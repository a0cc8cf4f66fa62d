/*
 * Runs a capture screen where a short tap on the camera button takes a photo, and a press that
 * keeps moving through about three hold-timer ticks starts a video of up to 10 seconds, zoomed by
 * dragging vertically. The button's touch listener and a 250 ms Timer task share touchAction,
 * countDown and wantRecord to tell a tap from a hold. CameraKit's onImage and onVideo callbacks
 * then open a preview with save and upload buttons. An upload puts the file in Firebase Storage
 * under StepStory/<id>/ and, on success, pushes the file name into the Realtime Database under
 * step_story_metadata/<id>, which downloadFromCloud reads back. Dragging on the camera view itself
 * hides the camera UI and shows a barcode scanner until the finger lifts, and once the Google API
 * client connects, activity recognition updates are requested for the ActivityRecognizer service.
 */
package com.telvera.android.stepsapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Profile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.objects.ActivityRecognizer;
import com.wonderkiln.camerakit.CameraKitError;
import com.wonderkiln.camerakit.CameraKitEvent;
import com.wonderkiln.camerakit.CameraKitEventListener;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraKitVideo;
import com.wonderkiln.camerakit.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the Google API client's connection listener and as the barcode view's preview state
 * listener; the state callbacks show the scanner only while its preview runs.
 */
public class StoryCaptureActivity extends Activity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        CameraPreview.StateListener{

    /**
     * Wall-clock millis of the latest button touch (set by initTime) or of a recording's start; it
     * names saved and uploaded files and measures recording length.
     */
    private long currentTime;
    /**
     * The currentTime at which recording began; the 10 s limit and the video's storyLength are
     * measured from it.
     */
    private long videoStartTime;
    private long maxVideoDuration;
    private long currentVideoDuration;

    /**
     * Hold progress in ms, raised in steps of 250 up to 500 by the timer thread and reset to 0 by
     * the UI thread on each release; a release below 500 counts as a tap.
     */
    private volatile int countDown;
    // The action of the latest camera button touch, read by the hold timer's task.
    private volatile int touchAction;
    private String currentDate;
    /**
     * Path of the current or latest recording; onVideo plays it, and uploadVideoToCloud uploads it
     * and then deletes it.
     */
    private String videoFileNameOnPhone;
    /**
     * Facebook profile id, used as the folder under StepStory/ in Storage and as the key under
     * step_story_metadata in the database.
     */
    private String id;

    private float currentYpos;
    private float prevYpos;
    /**
     * Negative, so dragging up (falling y) zooms in; the touch handler shows the arithmetic.
     */
    private float zoomSpeed;
    private float modifier;
    private float zoom;

    /**
     * For a photo, the slider value from 1 to 10, which goes into the upload name; for a video,
     * the recorded length in ms.
     */
    private int storyLength;

    private boolean playVideo;
    private boolean stopVideo;

    /**
     * Advances the progress bar while recording; it is interrupted when the recording stops.
     */
    private Thread videoThread;
    private ImageView uploadPic;
    private ImageView mGoHome;
    private NumberPicker slider;
    private CameraView cameraView;
    /**
     * A single Timer thread for the activity; it runs the hold-detection task and is cancelled in
     * onDestroy.
     */
    private Timer timer;
    private TimerTask holdTask;
    private Toast notification;
    private Button cameraButton;
    private ImageView cameraFace;
    private TextView indicator;
    private ImageView preview;
    private VideoView video;
    private Button savePic;
    public ImageView uploadVid;
    private Button saveVid;
    private ProgressBar progress;
    private Timer videoTimer;
    private CountDownTimer ctd;

    private FirebaseStorage storage;
    private StorageReference storageReference;
    /**
     * Set by the hold task once the press counts as a hold; the next MOVE event then starts
     * recording, and stopping clears it.
     */
    private volatile boolean wantRecord = false;

    private ActivityRecognitionClient client;
    private PendingIntent pendingIntent;
    private GoogleApiClient apiClient;
    public static boolean isWalking;

    private BarcodeView barcodeView;
    /**
     * Hidden while the barcode scanner is shown; ui is made visible again on release.
     */
    private ConstraintLayout previews;
    private ConstraintLayout ui;

    private final String TAG = "StoryCaptureActivity";

    @Override
    public void cameraError(Exception error) {
        Log.d(TAG, "barcode view error");
    }

    /**
     * Called by the barcode view after resume() opens its preview (see toggleCameraMode); only
     * then is the scanner shown on top.
     */
    @Override
    public void previewStarted() {
        Log.d(TAG, "preview started");
        barcodeView.setVisibility(View.VISIBLE);
        barcodeView.bringToFront();
    }

    /**
     * Hides the scanner once pause() has closed its preview.
     */
    @Override
    public void previewStopped() {
        Log.d(TAG, "preview stopped");
        barcodeView.setVisibility(View.GONE);
    }

    @Override
    public void previewSized() {

    }

    /**
     * Order matters: initScanner must set barcodeView before initControl adds this activity as its
     * state listener, and initWidgets must find cameraFace, progress and the other views before
     * initControl attaches listeners to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_capture_activty);

        Log.d(TAG, "onCreate()");
        Log.d(TAG, "cameraFace is null " + (cameraFace == null));
        previews = findViewById(R.id.camera_previews);
        ui = findViewById(R.id.ui_elements);
        initScanner();
        initWidgets();
        initControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera preview each time the screen returns; onPause stops it.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the camera and pauses the scanner whenever the screen leaves the foreground.
        cameraView.stop();
        Utils.finish(this);
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer thread and the hold task that keeps this activity.
        timer.cancel();
    }

    /**
     * decodeSingle stops decoding after the first result, and only onCreate arms it, so a single
     * scan is reported per activity instance.
     */
    private void initScanner() {
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.decodeSingle(callback);
    }

    @SuppressLint("WrongConstant")
    private void initWidgets() {
        notification = new Toast(this);
        videoFileNameOnPhone = "";
        // Needs a logged-in Facebook profile; without one, getCurrentProfile() returns null.
        id = Profile.getCurrentProfile().getId();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        modifier = 1.0f;
        zoom = 1.0f;
        zoomSpeed = -0.002f;

        currentYpos = 0;
        prevYpos = 0;
        // A true startTimer lets the first button touch schedule the hold task.
        startTimer = true;
        isRecording = false;
        countDown = 0;
        timer = new Timer();

        playVideo = false;

        // A 10 000 ms cap on a recording, checked on each button touch event.
        maxVideoDuration = 10000;
        currentVideoDuration = 0;
        stopVideo = false;

        progress = findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        // 900 steps, matching the 900 iterations of the recording progress thread.
        progress.setMax(900);
        progress.setIndeterminate(false);

        video = findViewById(R.id.video_playback);
        video.setVisibility(View.INVISIBLE);
        video.setEnabled(false);

        indicator = findViewById(R.id.pic_vid_indicator);
        indicator.setText("");

        savePic = findViewById(R.id.savePic);
        savePic.setVisibility(View.INVISIBLE);
        savePic.setEnabled(false);

        uploadPic = findViewById(R.id.uploadPic);
        uploadPic.setVisibility(View.INVISIBLE);
        uploadPic.setEnabled(false);

        uploadVid = findViewById(R.id.uploadVid);
        uploadVid.setEnabled(false);
        uploadVid.setVisibility(View.INVISIBLE);

        saveVid = findViewById(R.id.saveVid);
        saveVid.setEnabled(false);
        saveVid.setVisibility(View.INVISIBLE);

        cameraView = findViewById(R.id.camera);
        cameraFace = findViewById(R.id.camera_face);
        cameraFace.setVisibility(View.VISIBLE);

        cameraView.setMethod(1);
        cameraView.setVideoQuality(1);

        preview = findViewById(R.id.preView);
        preview.setVisibility(View.INVISIBLE);

        cameraView.setSoundEffectsEnabled(true);

        slider = findViewById(R.id.numberPicker);
        slider.setVisibility(View.INVISIBLE);
        slider.setEnabled(false);
        // The picture's story length ranges from 1 to 10.
        slider.setMaxValue(10);
        slider.setMinValue(1);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and
        // updates its extras. The intent starts ActivityRecognizer, which receives the recognition
        // results; FLAG_MUTABLE lets the system fill them in (API 31+ needs the mutability named).
        pendingIntent = PendingIntent.getService(this,
                1,
                new Intent(this, ActivityRecognizer.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // The connection outcome arrives in onConnected, onConnectionFailed or
        // onConnectionSuspended.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();

    }

    /**
     * Only logs the decoded text; getText() can be null, so it is checked first.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Log.d(TAG, "barcode call back");
            if(result.getText() != null) {
                Log.d(TAG, "scanned code: " + result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees the key first; the activity's default handling runs only if the
        // view declines it.
        boolean handled = barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        Log.d(TAG, "onKeyDown boolean: " + handled);
        return handled;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "conenction failed " + connectionResult.getErrorMessage());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "client connected");
        client = ActivityRecognition.getClient(this);
        // Asks for updates with a requested interval of 5 ms, delivered through pendingIntent to
        // the ActivityRecognizer service; the request's outcome is only logged.
        client.requestActivityUpdates(5, pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "request successful");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "request failed "+e.getMessage());
                    }
                });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initControl() {
        mGoHome = findViewById(R.id.img_left);
        mGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.finish(StoryCaptureActivity.this);
            }
        });
        cameraFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCameraFace();
            }
        });

        cameraButton = findViewById(R.id.camera_button);

        // Touches on the camera preview drive the barcode toggle; returning false leaves the event
        // unconsumed.
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                toggleCameraMode(event.getAction());
                return false;
            }
        });

        cameraButton.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent pEvent) {
                // currentTime is refreshed on every event, so the 10 s check and later file names
                // use the latest touch.
                initTime();
                // Published for the hold task, which reads it on the Timer thread.
                touchAction = pEvent.getAction();

                // Once maxVideoDuration (10000 ms) is exceeded while recording, stopVideo forces
                // the stop branch below even without ACTION_UP; the stop clears it, and ends the
                // press for the hold timer as a release would.
                if ((currentTime - videoStartTime) > (maxVideoDuration) && isRecording) {
                    stopVideo = true;
                }
                if (pEvent.getAction() == MotionEvent.ACTION_UP || stopVideo) {
                    Log.d(TAG, "releasing button");
                    if (isRecording) {
                        Log.d(TAG, "stopping video");
                        cameraView.stopVideo();
                        indicator.setText("");
                        wantRecord = false;
                        isRecording = false;
                        stopVideo = false;
                        touchAction = MotionEvent.ACTION_UP;
                        startTimer = true;
                        holdTask.cancel();
                        progress.setVisibility(View.INVISIBLE);
                        videoThread.interrupt();
                        storyLength = (int) (currentTime - videoStartTime);
                        cameraFace.setVisibility(View.GONE);
                        mGoHome.setVisibility(View.VISIBLE);
                        mGoHome.bringToFront();
                    }
                    // A recording starts only after countDown has reached 500, and it stays there,
                    // so a stop skips the photo. A release with no movement (countDown 0) or
                    // within two ticks of moving (countDown 250) takes a picture.
                    if (countDown < 500 && !isRecording) {
                        Log.d(TAG, "taking picture");
                        cameraView.captureImage();
                    }
                    // Reset on every release so the next press counts from 0.
                    countDown = 0;
                }
                // Starts only on a MOVE after the hold task has set wantRecord; isRecording keeps
                // later MOVE events from starting a second recording.
                if (pEvent.getAction() == MotionEvent.ACTION_MOVE && !isRecording && wantRecord) {
                    Log.d(TAG, "taking video");
                    Date tmpDate = new Date();
                    Calendar tmpCal = Calendar.getInstance();
                    tmpCal.setTime(tmpDate);
                    currentTime = tmpCal.getTimeInMillis();
                    indicator.setText("video mode");
                    // Named by this event's millis, e.g. 1234 gives <external
                    // storage>/Camera/1234.mp4; mkdirs creates the folder if it is missing.
                    videoFileNameOnPhone = Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/Camera/" + Long.toString(currentTime) + ".mp4";
                    Log.d(TAG, "videoFilenNameOnPhone is " + videoFileNameOnPhone);
                    File videoFile = new File(videoFileNameOnPhone);
                    videoFile.getParentFile().mkdirs();
                    cameraView.captureVideo(videoFile);
                    cameraView.setVideoQuality(0);
                    isRecording = true;
                    stopVideo = false;
                    videoStartTime = currentTime;
                    progress.setVisibility(View.VISIBLE);
                    progress.bringToFront();
                    progress.setProgress(0);

                    // Fills the bar in 900 steps with a 9 ms sleep each, about 8.1 s plus
                    // scheduling time, which the bar's max of 900 matches; an interrupt is caught
                    // and logged inside the loop.
                    videoThread = new Thread() {
                        @Override
                        public void run() {
                            for (int i = 0; i < 900; i++) {
                                progress.setProgress(i);
                                try {
                                    Thread.sleep(9);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    videoThread.start();
                }
                // Only one repeating task is scheduled per cycle, because startTimer is set back
                // to true only when a recording stops, which cancels the cycle's task.
                if (startTimer && !wantRecord) {
                    // A photo release does not cancel this task, so it keeps polling touchAction
                    // between presses while countDown is reset on each release.
                    startTimer = false;
                    timer.schedule(holdTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The task checks the action of the latest touch event every 250 ms.
                            // Below 500 it adds 250 (0 → 250 → 500); from 500 on, a MOVE sets
                            // wantRecord.
                            if (countDown < 500 && touchAction == MotionEvent.ACTION_MOVE) {
                                countDown += 250;
                                Log.d(TAG, "increasing timer cd is " + countDown);
                            } else if (touchAction == MotionEvent.ACTION_MOVE && !wantRecord) {
                                Log.d(TAG, "changing wantRecord");
                                wantRecord = true;
                            }
                        }
                    }, 0, 250);
                }
                // prevYpos is updated on every event, even when not recording, so the first zoom
                // step uses the movement since the previous event.
                currentYpos = pEvent.getAxisValue(MotionEvent.AXIS_Y);
                if (isRecording) {
                        // E.g. zoom 1.0 and y going from 800 to 700 gives 1.0 + (-0.002)(-100)(1)
                        // = 1.2; dragging down lowers zoom, but never below 1.
                        zoom = Math.max(1, zoom + zoomSpeed * (currentYpos - prevYpos) * modifier);
                        cameraView.setZoom(zoom);
                    }
                    prevYpos = currentYpos;
                // Consuming the event keeps the MOVE and UP events of this press coming to the
                // button.
                return true;
            }
        });

        cameraView.addCameraKitListener(new CameraKitEventListener() {
            @Override
            public void onEvent(CameraKitEvent event) {
                Log.d(TAG, "camera event is " + event.getType());
            }

            @Override
            public void onError(CameraKitError error) {
                // Logs the error and restarts the camera.
                Log.d(TAG, "camera error " + error.getException().getMessage());
                cameraView.start();
            }

            @Override
            public void onImage(CameraKitImage image) {
                // Stops the preview so the captured frame stays on screen until save or upload
                // restarts the camera.
                cameraView.stop();
                Log.d(TAG, "onImage Listener");
                final Bitmap result = BitmapFactory.decodeByteArray(image.getJpeg(), 0, image.getJpeg().length);
                turnOnPicPreview(result);
                // storyLength starts at the slider's current value and follows later changes.
                storyLength = slider.getValue();
                slider.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        storyLength = newVal;
                    }
                });
                // The save and upload listeners are replaced on each capture, so they act on this
                // bitmap.
                savePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preview stays open when saving fails, so the user can retry or
                        // upload instead.
                        if (saveOnPicPhone(result)) {
                            turnOffPicPreview();
                        } else {
                            Toast.makeText(StoryCaptureActivity.this, "saving picture failed", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                uploadPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preview closes before the upload starts; the progress bar and toasts
                        // report the outcome.
                        turnOffPicPreview();
                        uploadPicToCloud(result);
                    }
                });
            }

            @Override
            public void onVideo(CameraKitVideo video) {
                // Stops the camera, then loops the just-written file in the video view until the
                // user saves or uploads.
                cameraView.stop();
                Log.d(TAG, "video file name " + videoFileNameOnPhone);
                playVideo = true;
                videoPlayBack(videoFileNameOnPhone);
                turnOnVidPreview();
            }
        });
        saveVid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recording is already on disk, so saving only closes the preview.
                playVideo = false;
                turnOffVidPreview();
            }
        });
        uploadVid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uploadVideoToCloud reads videoFileNameOnPhone, which stays set until the next
                // recording starts.
                uploadVideoToCloud();
                playVideo = false;
                turnOffVidPreview();
            }
        });

        barcodeView.addStateListener(this);
    }

    /**
     * Looping is set in onPrepared because the MediaPlayer is only handed over once the VideoView
     * has prepared the file.
     */
    private void videoPlayBack(String videoPath) {
        Log.d(TAG, "playback file name " + videoPath);
        video.setVideoPath(videoPath);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        video.start();
    }

    /**
     * Reads step_story_metadata/<id> once and starts one Storage download per child into <external
     * storage>/Camera/. Downloads run asynchronously, so the bar is hidden once they have been
     * started, not when they finish.
     */
    private void downloadFromCloud() {
        progress.setVisibility(View.VISIBLE);
        progress.bringToFront();
        final String absPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera";

        DatabaseReference userDBRef = FirebaseDatabase.getInstance().getReference();
        userDBRef.child("step_story_metadata").child(id).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        long numberOfFile = dataSnapshot.getChildrenCount();
                        if (dataSnapshot.getChildrenCount() > 0) {
                            Log.d(TAG, dataSnapshot.getChildrenCount() + " files available for download");
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                // Shows the number still left, counting down per child, e.g. 3, 2,
                                // 1 for three children.
                                Toast.makeText(StoryCaptureActivity.this, "downloading " + numberOfFile + " files", Toast.LENGTH_LONG).show();
                                // Each child holds the map written by updateFileField's push(),
                                // e.g. {-Kx=1234.mp4}: splitting on = gives 1234.mp4}, dropping
                                // the last char gives 1234.mp4, and splitting on the dot gives
                                // 1234 and mp4. The parse expects a single push entry and a name
                                // with a dot.
                                String fileName = ds.getValue().toString();
                                String[] firstSplit = fileName.split("=");
                                fileName = firstSplit[1];
                                fileName = fileName.substring(0, fileName.length() - 1);
                                String[] realName = fileName.split("\\.");
                                Log.d(TAG, "check realName: " + realName[0] + realName[1]);
                                StorageReference fileRef = storageReference.child("StepStory/" + id + "/" + realName[0] + "." + realName[1]);
                                Log.d(TAG, "testing file path " + fileRef.getPath());
                                // An exception while starting one download is logged, and the loop
                                // moves on to the next child.
                                try {
                                    String filePath = absPath + "/" + realName[0] + "." + realName[1];
                                    Log.d(TAG, "testing absPath " + filePath);
                                    fileRef.getFile(new File(filePath)).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            Log.d(TAG, realName[0] + "." + realName[1] + " download successful");
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d(TAG, "downloading failed " + e.getMessage());
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.d(TAG, "creating temp file failed: " + e.getMessage());
                                }
                                --numberOfFile;
                            }
                        } else {
                            Log.d(TAG, "no files uploaded");
                        }
                        progress.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                }
        );
    }

    /**
     * Writes the bitmap as JPEG at quality 85 to <external storage>/Steps/Steps<currentTime>.jpg,
     * e.g. Steps1234.jpg; any exception returns false, and the caller shows a toast.
     */
    private boolean saveOnPicPhone(Bitmap result) {
        try {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Steps";
            File dir = new File(filePath);

            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photo = new File(dir, "Steps" + Long.toString(currentTime) + ".jpg");

            FileOutputStream fos = new FileOutputStream(photo);
            result.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            String msg = e.getMessage();
            return false;
        }
    }

    /**
     * Uploads the recorded file under its own file name with content type video/mp4. On success it
     * records the name in the database and deletes the local copy; on failure it shows a toast.
     */
    private void uploadVideoToCloud() {
        progress.setVisibility(View.VISIBLE);
        progress.bringToFront();
        Uri uri = Uri.fromFile(new File(videoFileNameOnPhone));
        // The last path segment is the file name, e.g. 1234.mp4.
        final String[] nameArray = videoFileNameOnPhone.split("/");
        final StorageReference fileRef = storageReference.
                child("StepStory/" + id  + "/" + nameArray[nameArray.length - 1]);
        UploadTask task = fileRef.putFile(uri,
                new StorageMetadata.Builder().setContentType("video/mp4")
                        .setCustomMetadata("video1","video2")
                        .build());
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "upload video failed " + e.getMessage());
                Toast.makeText(StoryCaptureActivity.this, "uploading video failed", Toast.LENGTH_LONG).show();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "uploading video successful");
                updateFileField(nameArray[nameArray.length - 1]);

                File videoFile = new File(videoFileNameOnPhone);
                progress.setVisibility(View.INVISIBLE);
                if (videoFile.delete()) {
                    Log.d(TAG, "file deleted");
                } else {
                    Log.d(TAG, "failed to delete file");
                }
            }
        });
    }

    /**
     * Builds the name from the touch time and story length, e.g. 1234 and 5 give 1234_5_.jpg. It
     * compresses to JPEG at quality 47 in memory and uploads the bytes; success records the name,
     * while failure hides the bar and shows a toast.
     */
    private void uploadPicToCloud(Bitmap result) {
        progress.setVisibility(View.VISIBLE);
        progress.bringToFront();

        String uniqueName = Long.toString(currentTime) + "_" + Integer.toString(storyLength) + "_.jpg";
        Log.d(TAG, uniqueName);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StorageReference fileRef = storageReference.child("StepStory/" + id  + "/" + uniqueName);
        result.compress(Bitmap.CompressFormat.JPEG, 47, baos);
        byte[] data = baos.toByteArray();
        UploadTask task = fileRef.putBytes(data);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "uploading picture failed " + e.getMessage());
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(StoryCaptureActivity.this, "uploading picture failed", Toast.LENGTH_LONG).show();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                updateFileField(uniqueName);
            }
        });
    }

    /**
     * The key is the name up to the first dot, e.g. 1234_5_.jpg gives 1234_5_ and 1234.mp4 gives
     * 1234. push() adds a child under a generated key whose value is the full name, which
     * downloadFromCloud parses back.
     */
    private void updateFileField(final String name) {
        DatabaseReference userDetailDB = FirebaseDatabase.getInstance().getReference();
        DatabaseReference fileDetailDB =
                userDetailDB.child("step_story_metadata").child(id);
        final DatabaseReference fileDetailRef = fileDetailDB.child(name.split("\\.")[0]);
        // This listener is removed after its one answer. It is added once the write below has
        // succeeded, so its toast tells of a stored name.
        final ValueEventListener stored = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(TAG, "setting value successful");
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(StoryCaptureActivity.this, "uploading successful", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        fileDetailRef.push().setValue(name).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                fileDetailRef.addListenerForSingleValueEvent(stored);
            }
        });
    }

    /**
     * Hides the capture button so no new capture can start while the video preview is shown.
     */
    private void turnOnVidPreview() {
        Log.d(TAG, "turnOnVidPreview");
        cameraButton.setEnabled(false);
        cameraButton.setVisibility(View.INVISIBLE);
        video.setEnabled(true);
        video.setVisibility(View.VISIBLE);
        saveVid.setEnabled(true);
        saveVid.setVisibility(View.VISIBLE);
        saveVid.bringToFront();
        uploadVid.setVisibility(View.VISIBLE);
        uploadVid.setEnabled(true);
        uploadVid.bringToFront();
        mGoHome.bringToFront();
    }

    /**
     * Restores the capture controls and restarts the camera stopped in onVideo.
     */
    private void turnOffVidPreview() {
        Log.d(TAG, "turnOffVidPreview");
        video.setEnabled(false);
        video.setVisibility(View.INVISIBLE);
        saveVid.setEnabled(false);
        saveVid.setVisibility(View.INVISIBLE);
        uploadVid.setEnabled(false);
        uploadVid.setVisibility(View.INVISIBLE);

        cameraButton.setEnabled(true);
        cameraButton.setVisibility(View.VISIBLE);
        cameraFace.setVisibility(View.VISIBLE);
        cameraView.start();
    }

    /**
     * Shows the frame with the save and upload buttons and the story-length slider, and hides the
     * capture button.
     */
    private void turnOnPicPreview(Bitmap result) {
        preview.setImageBitmap(result);
        preview.setVisibility(View.VISIBLE);
        preview.bringToFront();
        savePic.setEnabled(true);
        savePic.setVisibility(View.VISIBLE);
        savePic.bringToFront();
        uploadPic.setVisibility(View.VISIBLE);
        uploadPic.setEnabled(true);
        uploadPic.bringToFront();
        cameraButton.setEnabled(false);
        cameraButton.setVisibility(View.INVISIBLE);
        slider.setVisibility(View.VISIBLE);
        slider.setEnabled(true);
        mGoHome.setVisibility(View.VISIBLE);
        mGoHome.bringToFront();
    }

    /**
     * Clears the image and restarts the camera stopped in onImage.
     */
    private void turnOffPicPreview() {
        preview.setImageResource(android.R.color.transparent);
        preview.setVisibility(View.INVISIBLE);
        savePic.setEnabled(false);
        savePic.setVisibility(View.INVISIBLE);
        uploadPic.setVisibility(View.INVISIBLE);
        uploadPic.setEnabled(false);
        cameraButton.setEnabled(true);
        cameraButton.setVisibility(View.VISIBLE);
        cameraView.start();
        slider.setVisibility(View.INVISIBLE);
        slider.setEnabled(false);
    }

    /**
     * Flips the facing between 1 and 0 and lets Picasso load the matching icon into cameraFace.
     */
    private void toggleCameraFace() {
        if (cameraView.getFacing() == 1) {
            cameraView.setFacing(0);
            Picasso.get().load(R.drawable.camera_front).into(cameraFace);
        } else {
            cameraView.setFacing(1);
            Picasso.get().load(R.drawable.camera_back).into(cameraFace);
        }
    }

    /**
     * Records the current millis in currentTime and a formatted date in currentDate.
     */
    public void initTime() {
        Calendar tmpCal = Calendar.getInstance();
        Date tmpDate = new Date();
        tmpCal.setTime(tmpDate);
        currentTime = tmpCal.getTimeInMillis();
        currentDate = DateFormat.getDateInstance().format(currentTime);
        int tYr = tmpCal.get(Calendar.YEAR);
        int tMon = tmpCal.get(Calendar.MONTH);
        int tDay = tmpCal.get(Calendar.DAY_OF_MONTH);
        tmpCal.set(tYr, tMon, tDay, 0, 0, 0);
    }

    /**
     * Limits the switch to the scanner to once per gesture; the first MOVE sets this flag and UP
     * clears it.
     */
    private boolean startQR = false;

    /**
     * Called from the camera view's touch listener with each event's action; the view changes go
     * through runOnUiThread.
     */
    public void toggleCameraMode(int action) {
        if (action == MotionEvent.ACTION_MOVE) {
            if (!startQR) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.stop();
                        previews.setVisibility(View.GONE);
                        ui.setVisibility(View.GONE);
                        barcodeView.setBackgroundColor(getResources().getColor(R.color.white));
                        barcodeView.resume();
                    }
                });
                startQR = true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            startQR = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barcodeView.pause();
                    cameraView.setVisibility(View.VISIBLE);
                    previews.setVisibility(View.GONE);
                    ui.setVisibility(View.VISIBLE);
                    cameraView.start();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through Utils.finish, as the home button does.
        Utils.finish(StoryCaptureActivity.this);
    }

    /**
     * Set when a recording starts and cleared when it stops; it guards both the start branch and
     * the zoom.
     */
    boolean isRecording;
    /**
     * True when no hold task is pending for the current press cycle; the touch handler sets it
     * false when it schedules one.
     */
    boolean startTimer;

    private void initGesture() {

    }
}
