// Stand-in for Play services Vision (com.google.android.gms.vision.Frame): an image handed to a
// detector, here YUV image data (NV21, NV16 or YV12: the luminance plane comes first).
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Keeps only the buffer and its size; setImageData ignores the format argument, whereas Vision
 * rejects formats other than NV16, NV21 and YV12.
 */
public class Frame {
    private final Metadata metadata = new Metadata();
    private ByteBuffer data;

    public Metadata getMetadata() {
        return metadata;
    }

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Metadata {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null || data.capacity() < width * height)
                throw new IllegalArgumentException("image data smaller than " + width + "x" + height);
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Frame build() {
            if (frame.data == null) throw new IllegalStateException("no image data");
            return frame;
        }
    }
}
