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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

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
            final CameraKitImage image = new CameraKitImage(readAll(setting("stubs.camera.picture")));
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
            copy(setting("stubs.camera.video"), file);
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

    private static byte[] readAll(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(file, out);
        return out.toByteArray();
    }

    private static void copy(File from, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            copy(from, out);
        }
    }

    private static void copy(File from, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
