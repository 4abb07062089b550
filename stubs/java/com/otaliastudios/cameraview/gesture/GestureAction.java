// Stand-in for the CameraView library (com.otaliastudios.cameraview): what a gesture does.
package com.otaliastudios.cameraview.gesture;

public enum GestureAction {
    AUTO_FOCUS
}
