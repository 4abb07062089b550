// Stand-in for the CameraView library (com.otaliastudios.cameraview): a taken picture (JPEG).
package com.otaliastudios.cameraview;

public class PictureResult {
    private final byte[] data;

    PictureResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
