// Stand-in for the CameraView library (com.otaliastudios.cameraview): one NV21 preview frame.
package com.otaliastudios.cameraview.frame;

import com.otaliastudios.cameraview.size.Size;

public class Frame {
    private final byte[] data;
    private final Size size;

    public Frame(byte[] data, Size size) {
        this.data = data;
        this.size = size;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public Size getSize() {
        return size;
    }

    /**
     * A copy that stays valid after FrameProcessor.process returns.
     */
    public Frame freeze() {
        return new Frame(data.clone(), size);
    }
}
