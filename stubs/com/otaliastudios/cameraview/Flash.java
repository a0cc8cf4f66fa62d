// Stand-in for otaliastudios CameraView 1.x's Flash (1.x is not served here): the flash setting.
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, ON
}
