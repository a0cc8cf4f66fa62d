// Stand-in for com.wonderkiln.camerakit.CameraView (com.wonderkiln:camerakit is not served here):
// a plain camera that starts and stops, keeps its facing, and on capture delivers the JPEG file
// that the setting stubs.camera.picture names, or, when a recording stops, copies the video file
// that stubs.camera.video names into the file it was asked to record into. Listeners hear on the
// main thread.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a black background and no preview. Zoom, method and video quality are kept but nothing
 * reads them, so unlike CameraKit they change nothing.
 */
public class CameraView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraKitEventListener> listeners = new ArrayList<>();
    private boolean started;
    // 0 back, 1 front.
    private int facing;
    private int method;
    private int videoQuality;
    private float zoom = 1f;
    // The file being recorded into, or null when not recording.
    private File videoFile;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (!started) {
            started = true;
            deliverEvent(new CameraKitEvent("CameraOpened"));
        }
    }

    // A recording still running when the camera stops is dropped.
    public void stop() {
        if (started) {
            started = false;
            videoFile = null;
            deliverEvent(new CameraKitEvent("CameraStopped"));
        }
    }

    public int getFacing() {
        return facing;
    }

    /**
     * Only stored: nothing here switches cameras, unlike CameraKit.
     */
    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    // A stopped camera takes no picture.
    public void captureImage() {
        if (!started) {
            return;
        }
        try {
            final CameraKitImage image = new CameraKitImage(Files.readAllBytes(setting("stubs.camera.picture").toPath()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraKitEventListener listener : new ArrayList<>(listeners)) {
                        listener.onImage(image);
                    }
                }
            });
        } catch (IOException e) {
            deliverError(e);
        }
    }

    public void captureVideo(File file) {
        // Recording is only marked here. The file is written when stopVideo copies the configured
        // video file, unlike CameraKit, which records from the camera.
        if (started) {
            videoFile = file;
        }
    }

    public void stopVideo() {
        if (videoFile == null) {
            return;
        }
        File file = videoFile;
        videoFile = null;
        try {
            Files.copy(setting("stubs.camera.video").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            final CameraKitVideo video = new CameraKitVideo(file);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraKitEventListener listener : new ArrayList<>(listeners)) {
                        listener.onVideo(video);
                    }
                }
            });
        } catch (IOException e) {
            deliverError(e);
        }
    }

    private void deliverEvent(final CameraKitEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraKitEventListener listener : new ArrayList<>(listeners)) {
                    listener.onEvent(event);
                }
            }
        });
    }

    private void deliverError(Exception e) {
        final CameraKitError error = new CameraKitError(e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraKitEventListener listener : new ArrayList<>(listeners)) {
                    listener.onError(error);
                }
            }
        });
    }

    private static File setting(String name) throws IOException {
        String path = System.getProperty(name);
        if (path == null) {
            throw new IOException("the setting " + name + " names no file");
        }
        return new File(path);
    }
}
