// Stand-in for otaliastudios CameraView 1.x's CameraListener (1.x is not served here): what a
// CameraView tells its listeners; a listener overrides the callbacks it wants.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }

    public void onCameraError(CameraException exception) {
    }
}
