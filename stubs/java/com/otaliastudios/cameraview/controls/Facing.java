// Stand-in for the CameraView library (com.otaliastudios.cameraview): which camera to open.
package com.otaliastudios.cameraview.controls;

public enum Facing {
    BACK, FRONT
}
