// Stand-in for the CameraView library (com.otaliastudios.cameraview): camera event callbacks.
package com.otaliastudios.cameraview;

public abstract class CameraListener {
    public void onPictureTaken(PictureResult result) {
    }
}
