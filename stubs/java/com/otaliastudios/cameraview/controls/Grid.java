// Stand-in for the CameraView library (com.otaliastudios.cameraview): preview grid lines.
package com.otaliastudios.cameraview.controls;

public enum Grid {
    OFF
}
