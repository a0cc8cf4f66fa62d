// Stand-in for com.otaliastudios.cameraview.CameraView 1.x (1.x is not served here): a plain
// camera that opens (shortly after start, as a device camera does) and stops, keeps its facing,
// flash and session type, and on capture delivers the JPEG file that the setting
// stubs.camera.picture names, or, when a recording stops, copies the video file that
// stubs.camera.video names into the file it was asked to record into. Listeners hear on the main
// thread.
package com.otaliastudios.cameraview;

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

public class CameraView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean started;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private SessionType sessionType = SessionType.PICTURE;
    // The file being recorded into, or null when not recording.
    private File videoFile;

    private final Runnable open = new Runnable() {
        @Override
        public void run() {
            started = true;
        }
    };

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void clearCameraListeners() {
        listeners.clear();
    }

    // The camera is open once the main thread has run the posted opening.
    public void start() {
        if (!started) {
            handler.removeCallbacks(open);
            handler.post(open);
        }
    }

    public boolean isStarted() {
        return started;
    }

    // A recording still running when the camera stops is dropped.
    public void stop() {
        handler.removeCallbacks(open);
        started = false;
        videoFile = null;
    }

    // Stops the camera and lets its listeners go.
    public void destroy() {
        stop();
        listeners.clear();
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    // A camera that is not open takes no picture.
    public void capturePicture() {
        if (!started) {
            return;
        }
        try {
            final byte[] jpeg = Files.readAllBytes(setting("stubs.camera.picture").toPath());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraListener listener : new ArrayList<>(listeners)) {
                        listener.onPictureTaken(jpeg);
                    }
                }
            });
        } catch (IOException e) {
            deliverError(e);
        }
    }

    public void startCapturingVideo(File file) {
        if (started) {
            videoFile = file;
        }
    }

    public boolean isCapturingVideo() {
        return videoFile != null;
    }

    public void stopCapturingVideo() {
        if (videoFile == null) {
            return;
        }
        final File file = videoFile;
        videoFile = null;
        try {
            Files.copy(setting("stubs.camera.video").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraListener listener : new ArrayList<>(listeners)) {
                        listener.onVideoTaken(file);
                    }
                }
            });
        } catch (IOException e) {
            deliverError(e);
        }
    }

    private void deliverError(IOException e) {
        final CameraException exception = new CameraException(e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onCameraError(exception);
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
