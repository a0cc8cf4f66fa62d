// Stand-in for otaliastudios CameraView 1.x's CameraException (1.x is not served here): a failed
// capture and its cause.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {

    CameraException(Throwable cause) {
        super(cause);
    }
}
