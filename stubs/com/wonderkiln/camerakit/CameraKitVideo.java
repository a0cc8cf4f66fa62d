// Stand-in for CameraKit's CameraKitVideo (com.wonderkiln:camerakit is not served here): a
// recorded video, kept in the file it was recorded into.
package com.wonderkiln.camerakit;

import java.io.File;

public class CameraKitVideo {

    private final File videoFile;

    CameraKitVideo(File videoFile) {
        this.videoFile = videoFile;
    }
}
