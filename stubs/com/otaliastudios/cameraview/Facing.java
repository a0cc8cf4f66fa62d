// Stand-in for otaliastudios CameraView 1.x's Facing (1.x is not served here): which camera is used.
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
