// Stand-in for otaliastudios CameraView 1.x's SessionType (1.x is not served here): whether the
// camera is set up for pictures or for video.
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
