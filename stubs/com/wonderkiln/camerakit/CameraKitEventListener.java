// Stand-in for CameraKit's CameraKitEventListener (com.wonderkiln:camerakit is not served here):
// what a CameraView tells its listeners.
package com.wonderkiln.camerakit;

public interface CameraKitEventListener {
    void onEvent(CameraKitEvent event);

    void onError(CameraKitError error);

    void onImage(CameraKitImage image);

    void onVideo(CameraKitVideo video);
}
