// Stand-in for CameraKit's CameraKitEvent (com.wonderkiln:camerakit is not served here): a
// camera event, named by its type.
package com.wonderkiln.camerakit;

public class CameraKitEvent {

    private final String type;

    CameraKitEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
