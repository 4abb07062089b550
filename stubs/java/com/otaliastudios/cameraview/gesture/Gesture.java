// Stand-in for the CameraView library (com.otaliastudios.cameraview): preview gestures.
package com.otaliastudios.cameraview.gesture;

public enum Gesture {
    TAP
}
