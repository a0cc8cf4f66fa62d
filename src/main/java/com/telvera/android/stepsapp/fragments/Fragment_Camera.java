/*
 * Drives a camera screen where a tap on the shutter button takes a picture, holding it records up
 * to ten seconds of video, and holding the live preview runs a single barcode scan. Touch
 * listeners start 200 ms CountDownTimers on press, and whether a timer finished before release
 * decides between a tap and a hold. The CameraView listener receives each picture or video, and
 * the mode methods (camera, standby, scan, picture, video) switch which views show, reset the
 * shared press and scan flags, and turn the activity's view pager paging on or off. From a preview
 * the user can save a picture to external storage, or upload the picture or video to Firebase
 * Storage under StepStory/<profile id>/, after which updateFileField records the file name in the
 * Realtime Database. onStart wires the controls and ends in standby, and onStop returns the screen
 * to standby.
 */
package com.telvera.android.stepsapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Profile;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.SessionType;
import com.shawnlin.numberpicker.NumberPicker;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class Fragment_Camera extends Fragment {
/*
    Variables
 */
    private Activity context;
    private View layout;
    private String TAG = "Fragment_Camera";
    private ByteArrayOutputStream os = new ByteArrayOutputStream();
    private ConstraintLayout iconsTopCamera;
    private ConstraintLayout iconsTopSave;
    private ConstraintLayout iconsBot;
    private Button cameraButton;
    /**
     * storage and storageReference point at the bucket root, and id is the profile id that forms
     * the per-user folder in Storage and the per-user node in the database.
     */
    private FirebaseStorage storage;
    private StorageReference storageReference;
    private String id;
    private String currentDate;
    /**
     * Milliseconds since the epoch, set by initTime for pictures and by startVideoCapture for
     * videos; it names the saved or uploaded file.
     */
    private long currentTime;
    private Button saveButton;
    private ImageView picTimer;
    private ImageView uploadPic;
    public ImageView uploadVid;
    private ImageView discard;
    private ImageView cameraFlash;
    private ImageView cameraFlip;
    private Toast notification;
    /**
     * Shown in place of cameraView during a scan; setScanMode stops and destroys cameraView first,
     * and setCameraMode pauses this view again before restarting the camera.
     */
    private BarcodeView barcodeView;
    private boolean scanStarted = false;
    private boolean scanEnable = false;
    /**
     * True after setPictureMode and false after setVideoMode; the save and add-story handlers
     * branch on it to treat the preview as a picture or a video.
     */
    private boolean pictureMode = true;
    private TextView indicator;
    private CameraView cameraView;
    /**
     * Hold timer for the preview touch; it is cancelled on a short release or when a barcode is
     * read.
     */
    private CountDownTimer viewTimer;
    private CountDownTimer scanTrigger;
    public Button addStory;
    /**
     * Set when the shutter hold timer finishes. On release it chooses stop-recording over taking a
     * picture, and onVideoTaken ignores files while it is set. Every mode method except scan, and
     * stopVideoCapture, clear it.
     */
    private boolean isCameraButtonLongPressed = false;
    /**
     * Set when the preview hold timer finishes; of the mode methods, only setCameraMode clears it.
     */
    private boolean isCameraViewLongPressed = false;
    private CountDownTimer buttonTimer;
    private ImageView preview;
    private VideoView video;
    private ProgressBar progress;
    /**
     * Runs for the ten-second recording limit, filling the progress bar and stopping the capture
     * when it ends; stopVideoCapture cancels it.
     */
    private CountDownTimer gaugeTimer;
    private float currentYpos;
    private float prevYpos;
    private int countDown;
    private boolean playVideo;
    /**
     * Absolute path of the last recording; startVideoCapture sets it, and playback and upload read
     * it.
     */
    private String videoFileNameOnPhone;
    private long videoStartTime;
    private Timer videoTimer;
    //Add Story is enabled only after the picure/vid is taken from camera
    public boolean isPreviewOn = false;
    public Button sendStory;
    private NumberPicker timePicker;
    /**
     * For pictures this is the picker value from 1 to 10, which goes into the upload file name;
     * stopVideoCapture also assigns it.
     */
    private int storyLength;
    private long currentVideoDuration;
    private long maxVideoDuration;
    private float modifier;
    private float zoom;
    private float zoomSpeed;
    private CameraManager cameraManager;
    private CountDownTimer ctd;
    private Timer timer;
    boolean startTimer;

/*
    Methods
 */

    /*
            Initialize Variables and VIews
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // The inflated layout is kept in a field, so a later call reuses the same views and their
        // state instead of inflating and initializing them again.
        if (layout == null) {
            Log.d(TAG, "layout is null");
            context = getActivity();
            // Inflated with a null root, so nothing attaches it here; the fragment manager adds
            // the returned view to its container.
            layout = context.getLayoutInflater().inflate(R.layout.fragment_camera, null);
            initWidgets();
        } else {
            // Remove our layout from its old parent.
            ViewGroup parent = (ViewGroup) layout.getParent();
            // A view can have only one parent, and adding a view that still has one throws, so the
            // cached layout must be detached before it is returned again.
            if (parent != null)
                parent.removeView(layout);
            else
                Log.d(TAG, "onCreateView has null layout and null parent");
        }

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onStart() {
        super.onStart();
        Log.d(TAG,"Fragment_Rank: onStart");
        // initControl runs on every start, so each listener is replaced rather than added twice,
        // and it finishes by calling setStandbyMode.
        initControl();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onResume() {
        super.onResume();
        Log.d(TAG,"Fragment_Rank: onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The device camera is let go in the background; onStart comes back in standby.
        setStandbyMode();
    }

    @SuppressLint("WrongConstant")
    private void initWidgets() {
        notification = new Toast(MainActivity.parentActivity);
        // A current profile must exist when the layout is first built, because its id keys every
        // Storage path and database node this fragment writes.
        id = Profile.getCurrentProfile().getId();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();
        modifier = 1.0f;
        zoom = 1.0f;
        zoomSpeed = -0.002f;
        currentYpos = 0;
        prevYpos = 0;
        startTimer = true;
        countDown = 0;
        timer = new Timer();
        playVideo = false;
        maxVideoDuration = 10000;
        currentVideoDuration = 0;
        barcodeView = layout.findViewById(R.id.barcode);
        cameraView = layout.findViewById(R.id.camera);
        progress = layout.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        // The bar runs from 0 to 10000, so one unit is one millisecond of the gaugeTimer's
        // ten-second run.
        progress.setMax(10000);
        progress.setIndeterminate(false);
        video = layout.findViewById(R.id.video_playback);
        video.setVisibility(View.GONE);
        indicator = layout.findViewById(R.id.pic_vid_indicator);
        indicator.setText("");
        iconsBot = layout.findViewById(R.id.icons_bot);
        iconsBot.setVisibility(View.GONE);
        saveButton = layout.findViewById(R.id.saveButton);
        addStory = layout.findViewById(R.id.add_story);
        iconsTopCamera = layout.findViewById(R.id.icons_top_camera);
        cameraFlip = layout.findViewById(R.id.camera_flip);
        cameraFlash = layout.findViewById(R.id.camera_flash);
        iconsTopSave = layout.findViewById(R.id.icons_top_save);
        discard = layout.findViewById(R.id.discard);
        picTimer = layout.findViewById(R.id.timer);
        iconsTopSave.setVisibility(View.GONE);
        preview = layout.findViewById(R.id.preView);
        preview.setVisibility(View.GONE);
        cameraView.setSoundEffectsEnabled(true);
        timePicker = layout.findViewById(R.id.numberPicker);
        timePicker.setVisibility(View.GONE);
        // The picker offers a story length from 1 to 10; for pictures the chosen value ends up in
        // the upload file name.
        timePicker.setMaxValue(10);
        timePicker.setMinValue(1);
        cameraButton = layout.findViewById(R.id.camera_button);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initControl() {
        cameraFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCameraFace();
            }
        });
        cameraFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCameraFlash();
            }
        });
        // Flash is reset to off on each onStart; toggleCameraFlash then flips it between off and
        // on.
        cameraView.setFlash(Flash.OFF);
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCameraMode();
            }
        });
        picTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTimer();
            }
        });
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            // holding on the camera view starts the QR scan
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_DOWN){
                    // start timer to measure how long stays = tap or hold
                    viewTimer = new CountDownTimer(200, 20) {
                        @Override
                        public void onTick(long l) { }
                        @Override
                        public void onFinish() {
                            Log.d(TAG, "buttonTimer onFinish");
                            // Reaching onFinish 200 ms after the press means the finger is still
                            // down, so the flags mark a hold, and a scan starts unless one is
                            // already running.
                            isCameraViewLongPressed = true;
                            scanEnable = true;
                            if (!scanStarted && scanEnable){
                                setScanMode();
                            }
                            else {
                                Log.d(TAG, "scanStarted: " + scanStarted + " , scanEnable: " + scanEnable);
                            }
                        }
                    }.start();
                }
                else if (event.getAction() ==  MotionEvent.ACTION_UP){
                    // On release, scan mode is left only when the view long-press flag is set
                    // and a scan is running. Otherwise the pending hold timer is cancelled, so a
                    // short tap never scans.
                    if (isCameraViewLongPressed){
                        if (scanStarted){
                            setCameraMode();
                        }
                    } else {
                        if (viewTimer != null) {
                            Log.d(TAG, "cancel QR scan");
                            viewTimer.cancel();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }

        });
        cameraButton.setOnTouchListener(new View.OnTouchListener() {
            // tap takes a picture, hold records a video
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event is passed to the button's own handler first, so it still shows its
                // pressed state.
                v.onTouchEvent(event);
                Log.d(TAG, "cameraButton MotionEvent: " + event.getAction());
                if ( event.getAction() == MotionEvent.ACTION_DOWN){
                    // start timer to measure how long stays = tap or hold
                    buttonTimer = new CountDownTimer(200, 20) {
                        @Override
                        public void onTick(long l) {

                        }
                        @Override
                        public void onFinish() {
                            Log.d(TAG, "buttonTimer onFinish");
                            // The flag is set before recording starts, so the release takes the
                            // stop-recording branch and onVideoTaken waits until stopVideoCapture
                            // clears it.
                            isCameraButtonLongPressed = true;
                            startVideoCapture();
                        }
                    }.start();
                }
                else if (event.getAction() ==  MotionEvent.ACTION_UP){
                    if (isCameraButtonLongPressed){
                        stopVideoCapture();
                    } else {
                        Log.d(TAG, "capture picture");
                        // The picture arrives later in onPictureTaken. The hold timer is cancelled
                        // so recording cannot start after the tap. currentTime names the upload.
                        initTime();
                        cameraView.capturePicture();
                        if (buttonTimer != null) {
                            buttonTimer.cancel();
                        }
                    }
                }
                return false;
            }
        });
        setStandbyMode();
    }

    private void videoPlayBack(String videoFileNameOnPhone) {
        Log.d(TAG, "playback file name " + videoFileNameOnPhone);
        // The file loops in the VideoView; looping is set in onPrepared, where the VideoView hands
        // over its MediaPlayer once the path is prepared.
        video.setVideoPath(videoFileNameOnPhone);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        video.start();

    }


    /*
    Save photo on phone to be retrieved
     */
    private boolean saveOnPicPhone(Bitmap bitmap) {
        try {
            // Pictures go to <external storage>/Steps/Steps<currentTime>.jpg, so currentTime 1234
            // gives Steps1234.jpg; mkdirs creates the folder on the first save.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Steps";
            File dir = new File(path);
            if (!dir.exists()){
                dir.mkdirs();
            }
            File f = new File(dir, "Steps"+Long.toString(currentTime)+".jpg");
            FileOutputStream fo = new FileOutputStream(f);
            // JPEG at quality 85; the stream is flushed and closed before true is returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fo);
            fo.flush();
            fo.close();
            return true;
        } catch (Exception e) {
            // Any exception gives false, and the save handler then shows a toast and stays in the
            // preview.
            e.getMessage();
            return false;
        }
    }

    /*
           Upload video to Firebase storage under /StepStory/userID/fileName
           and record the file name in the database
      */
    private void uploadVideoToCloud() {
        progress.setVisibility(View.VISIBLE);
        Uri filePath = Uri.fromFile(new File(videoFileNameOnPhone));
        // The last path segment becomes the Storage name, so /…/Camera/1234.mp4 is stored as
        // StepStory/<id>/1234.mp4.
        String[] temp = videoFileNameOnPhone.split("/");
        String fileName = temp[temp.length-1];
        StorageReference fileRef = storageReference.child("StepStory/"+id+"/"+fileName);
        // Create the file metadata
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("video/mp4")
                .setCustomMetadata("video1", "video2")
                .build();
                // On failure only a log and a toast follow and the local file is kept; on success
                // the name is recorded in the database, the bar is hidden and the local recording
                // is deleted.
                fileRef.putFile(filePath,metadata).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Handle unsuccessful uploads
                        Log.d(TAG, "upload video failed "+e.getMessage());
                        Toast.makeText(MainActivity.parentActivity, "video upload failed", Toast.LENGTH_LONG).show();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // taskSnapshot.getMetadata() contains file metadata such as size, content-type, etc.
                        Log.d(TAG, "video added to story");
                        updateFileField(fileName);
                        File file = new File(videoFileNameOnPhone);
                        progress.setVisibility(View.GONE);
                        if (file.delete()) {
                            Log.d(TAG, "file deleted");
                        }
                        else {
                            Log.d(TAG, "failed to delete file");
                        }
                    }
                });
    }

    private void uploadPicToCloud(Bitmap bitmap) {
        progress.setVisibility(View.VISIBLE);
        // The name is <currentTime>_<storyLength>_.jpg, so currentTime 1234 with picker value 5
        // gives 1234_5_.jpg; the story length travels in the name.
        String fileName = Long.toString(currentTime)+"_" + Integer.toString(storyLength) + "_"  + ".jpg";
        Log.d(TAG, fileName);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StorageReference fileRef = storageReference.child("StepStory/"+id+"/"+fileName);
        // Compressed in memory at quality 47, lower than the 85 used for the local copy, and
        // uploaded as bytes without writing a file.
        bitmap.compress(Bitmap.CompressFormat.JPEG,47,baos);
        UploadTask uploadTask = fileRef.putBytes(baos.toByteArray());
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "picture upload failed " + e.getMessage());
                progress.setVisibility(View.GONE);
                Toast.makeText(MainActivity.parentActivity, "picture upload failed", Toast.LENGTH_LONG).show();
                return;
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The name is recorded only after the upload succeeds, so a failed upload writes
                // nothing to the database.
                updateFileField(fileName);
                return;
            }
        });
    }

    private void updateFileField(String fileName) {
        // The node key is the part before the first dot: 1234_5_.jpg gives 1234_5_ and 1234.mp4
        // gives 1234.
        String[] fileNameArr = fileName.split("\\.");
        final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference().child("step_story_metadata").child(id).child(fileNameArr[0]);
        // A single value listener answers once with the data, and is then removed. It is added
        // once the write below has succeeded, so its toast tells of a stored name.
        final ValueEventListener stored = new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "setting value successful");
                progress.setVisibility(View.GONE);
                Toast.makeText(MainActivity.parentActivity, "upload success!", Toast.LENGTH_SHORT).show();
            }
        };
        // push() adds a child with a generated unique key, so the same name uploaded twice adds
        // two entries rather than overwriting one; the stored value is the full name with its
        // extension.
        myRef.push().setValue(fileName).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                myRef.addListenerForSingleValueEvent(stored);
            }
        });
    }

    /*
    Scan Barcode after pressed and held.
   Once find the barcode on the camera, go back to camera mode
    */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Log.d(TAG, "barcode call back");
            // Only a non-null text ends the scan: the hold timer is cancelled, and setCameraMode
            // pauses the barcode view and restarts the camera. The decoded text is only logged.
            if (result.getText() != null) {
                Log.d(TAG, "barcode text: "+result.getText());
                Log.d(TAG, "close QR scan");
                if (viewTimer != null) {
                    viewTimer.cancel();
                }
                setCameraMode();
            }
        }
        // Candidate points found during decoding are neither drawn nor used.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void toggleCameraFace() {
        // Any facing other than FRONT switches to FRONT, and FRONT switches to BACK.
        if (cameraView.getFacing() == Facing.FRONT ) {
            cameraView.setFacing(Facing.BACK);
        } else {
            cameraView.setFacing(Facing.FRONT);
        }
    }

    private void toggleCameraFlash() {
        if (cameraView.getFlash() == Flash.OFF) {
            cameraView.setFlash(Flash.ON);
        } else {
            cameraView.setFlash(Flash.OFF);
        }
    }

    private void toggleTimer() {
        // Shows or hides the story-length picker; its value is read when a picture arrives and
        // whenever it changes after that.
        if (timePicker.getVisibility() == View.GONE) {
            timePicker.setVisibility(View.VISIBLE);
        } else {
            timePicker.setVisibility(View.GONE);
        }
    }

    public void initTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // currentTime is the wall-clock time in milliseconds, and currentDate is the same moment
        // formatted with the default locale's date format.
        currentTime = cal.getTimeInMillis();
        currentDate = DateFormat.getDateInstance().format(currentTime);
        cal.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE),
                0, 0, 0);
    }

    public void initCameraListeners() {
        // A listener added before is dropped, so each picture and video is handled once.
        cameraView.clearCameraListeners();
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] bytes) {
                Log.d(TAG, "onPictureTaken");
                // The camera stops as soon as the still arrives; setCameraMode starts it again
                // after save, add story or discard.
                cameraView.stop();
                // The decoded bitmap comes back through this callback, where the preview is shown
                // and its buttons are wired.
                CameraUtils.decodeBitmap(bytes, new CameraUtils.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        setPictureMode(bitmap);
                        // storyLength starts from the picker value at this moment and then follows
                        // any change of the picker.
                        storyLength = timePicker.getValue();
                        timePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                                // newVal is the new picker value (1 to 10). If the picker is never
                                // moved, storyLength keeps the value it had when the picture came.
                                storyLength = newVal;
                            }
                        });
                        // The save and add-story handlers are replaced for each picture and keep a
                        // reference to this bitmap.
                        saveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both handlers branch on pictureMode, which setVideoMode clears,
                                // so in the video preview the same buttons stop the playback flag
                                // or upload the recording instead.
                                if (pictureMode) {
                                    if (!saveOnPicPhone(bitmap)) {
                                        Toast.makeText(MainActivity.parentActivity, "saving picture failed", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } else {
                                    playVideo = false;
                                }
                                // Only a successful save, or the video branch, returns to camera
                                // mode; a failed save stays in the preview.
                                setCameraMode();
                            }
                        });
                        addStory.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (pictureMode) {
                                    // The upload runs asynchronously while setCameraMode returns
                                    // the screen to the camera right away; the result arrives
                                    // later as a toast.
                                    uploadPicToCloud(bitmap);
                                }
                                else {
                                    uploadVideoToCloud();
                                    playVideo = false;
                                }
                                setCameraMode();
                            }
                        });
                    }

                });
            }

            @Override
            public void onVideoTaken(File video) {
                Log.d(TAG, "onVideoTaken");
                // Each finished file lands here, but it is shown only when the hold flag is clear
                // and no capture is running, the state stopVideoCapture leaves. The path comes
                // from videoFileNameOnPhone rather than the callback argument.
                if (!isCameraButtonLongPressed) {
                    if (cameraView.isCapturingVideo()) {
                        Log.d(TAG, "still capturing video");
                    } else {
                        cameraView.stop();
                        Log.d(TAG, "video file name " + videoFileNameOnPhone);
                        playVideo = true;
                        videoPlayBack(videoFileNameOnPhone);
                        setVideoMode();
                    }
                }
            }
            @Override
            public void onCameraError(@NonNull CameraException exception) {
                // Camera errors are only logged; the mode does not change.
                Log.e(TAG, exception.getLocalizedMessage());
            }
        });
    }

    /**
     * Restores the live camera from any other mode: previews and the scanner are hidden,
     * cameraView is started, and every press and scan flag is cleared.
     */
    public void setCameraMode() {
        Log.d(TAG, "setCameraMode");
        video.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);
        indicator.setText("");
        progress.setVisibility(View.GONE);
        iconsTopCamera.setVisibility(View.VISIBLE);
        picTimer.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.GONE);
        iconsTopSave.setVisibility(View.GONE);
        iconsBot.setVisibility(View.GONE);
        cameraButton.setVisibility(View.VISIBLE);
        barcodeView.pause();
        barcodeView.setVisibility(View.GONE);
        cameraView.setEnabled(true);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.start();
        // Camera listeners are attached, and start is tried again, only when the view does not
        // report itself started after the first start call.
        if (cameraView.isStarted()) {
            Log.d(TAG,"cameraView already started");
        } else {
            Log.d(TAG,"cameraView start");
            initCameraListeners();
            cameraView.start();
        }
        scanEnable = false;
        scanStarted = false;
        isCameraButtonLongPressed = false;
        isCameraViewLongPressed = false;
        isPreviewOn = false;
        // Paging comes back here; picture mode, video mode and recording turn it off.
        MainActivity.parentActivity.viewPager.setPagingEnabled(true);
    }

    /**
     * If the camera is running, it is hidden and stopped together with the scanner; the scanner is
     * paused in every case, and the icons return to their camera layout.
     */
    public void setStandbyMode() {
        Log.d(TAG, "setStandbyMode");
        video.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        indicator.setText("");
        timePicker.setVisibility(View.GONE);
        iconsBot.setVisibility(View.GONE);
        iconsTopCamera.setVisibility(View.VISIBLE);
        iconsTopSave.setVisibility(View.GONE);
        cameraButton.setVisibility(View.VISIBLE);
        if (cameraView != null) {
            if (cameraView.isStarted()) {
                barcodeView.pause();
                barcodeView.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                cameraView.stop();
            }
        }
        scanEnable = false;
        scanStarted = false;
        barcodeView.pause();
        isCameraButtonLongPressed = false;
        isPreviewOn = false;
        MainActivity.parentActivity.viewPager.setPagingEnabled(true);
    }

    /**
     * The CameraView is stopped and destroyed, then the barcode view decodes a single result and
     * resumes its own preview; setCameraMode later starts the CameraView again.
     */
    public void setScanMode() {
        Log.d(TAG, "setScanMode");
        scanStarted = true;
        indicator.setText("Scanning...");
        cameraView.setVisibility(View.GONE);
        barcodeView.setVisibility(View.VISIBLE);
        cameraView.stop();
        cameraView.destroy();
        barcodeView.decodeSingle(callback);
        barcodeView.resume();
    }

    /**
     * Shows a still for review: the image and save icons appear, the shutter is hidden and
     * cameraView is disabled. The timer icon stays visible here, unlike in video mode, so a story
     * length can still be picked before upload.
     */
    public void setPictureMode(Bitmap bitmap) {
        Log.d(TAG, "setPictureMode");
        pictureMode = true;
        indicator.setText("");
        preview.setImageBitmap(bitmap);
        preview.setVisibility(View.VISIBLE);
        video.setVisibility(View.GONE);
        iconsTopCamera.setVisibility(View.GONE);
        iconsTopSave.setVisibility(View.VISIBLE);
        iconsBot.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.GONE);
        cameraView.setEnabled(false);
        isCameraButtonLongPressed = false;
        isPreviewOn = true;
        MainActivity.parentActivity.viewPager.setPagingEnabled(false);
    }

    /**
     * Like setPictureMode, but it shows the looping VideoView, hides the timer icon and clears
     * pictureMode, which sends save and add story to their video branches.
     */
    public void setVideoMode() {
        Log.d(TAG, "setVideoMode");
        pictureMode = false;
        indicator.setText("");
        cameraButton.setVisibility(View.GONE);
        video.setVisibility(View.VISIBLE);
        preview.setVisibility(View.GONE);
        iconsTopCamera.setVisibility(View.GONE);
        iconsTopSave.setVisibility(View.VISIBLE);
        picTimer.setVisibility(View.GONE);
        iconsBot.setVisibility(View.VISIBLE);
        cameraView.setEnabled(false);
        isCameraButtonLongPressed = false;
        isPreviewOn = true;
        MainActivity.parentActivity.viewPager.setPagingEnabled(false);
    }

    public void startVideoCapture() {
        // The guard means a second call while a recording is running does nothing.
        if (!cameraView.isCapturingVideo()) {
            Log.d(TAG, "startVideoCapture");
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            currentTime = cal.getTimeInMillis();
            indicator.setText("video mode");
            // Path is "<external storage>/Camera/<currentTime>.mp4". The folder is made if it is
            // missing.
            videoFileNameOnPhone = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera/"+Long.toString(currentTime)+".mp4";
            Log.d(TAG, "videoFilenNameOnPhone is " + videoFileNameOnPhone);
            File videoFile = new File(videoFileNameOnPhone);
            videoFile.getParentFile().mkdirs();
            cameraView.setSessionType(SessionType.VIDEO);
            cameraView.startCapturingVideo(videoFile);
            countDown = 0;
            // videoStartTime gets the same moment that names the file.
            videoStartTime = currentTime;
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(0);
            // Ticks every 50 ms with the time left: with 7000 ms left the bar is set to 10000 -
            // 7000 = 3000, thirty percent. After ten seconds onFinish stops the capture even if
            // the button is still held.
            gaugeTimer = new CountDownTimer(10000L, 50) {
                @Override
                public void onTick(long tick) {
                    Log.d(TAG, "gaugeTimer: " + (10000L - tick));
                    progress.setProgress(10000 - (int) tick);
                }
                @Override
                public void onFinish() {
                    Log.d(TAG, "gaugeTimer onFinish");
                    stopVideoCapture();
                }
            }.start();
          // The preview and the view pager are disabled during recording; paging comes back with
          // setCameraMode.
          cameraView.setEnabled(false);
          MainActivity.parentActivity.viewPager.setPagingEnabled(false);
        }
    }

    public void stopVideoCapture() {
        Log.d(TAG, "stopVideoCapture");
        // A second call, such as the button release after the gauge has already ended the
        // recording, finds no capture running and only clears the hold flag.
        if (cameraView.isCapturingVideo()) {
            gaugeTimer.cancel();
            // The flag is cleared before stopping, since onVideoTaken ignores files while it is
            // set.
            isCameraButtonLongPressed = false;
            cameraView.stopCapturingVideo();
            indicator.setText("");
            startTimer = true;
            progress.setVisibility(View.GONE);
            progress.setProgress(0);
            storyLength = (int)(currentTime - videoStartTime);
        }
        isCameraButtonLongPressed = false;
    }
}
