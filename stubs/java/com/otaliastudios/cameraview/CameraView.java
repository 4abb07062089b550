// Stand-in for the CameraView library (com.otaliastudios.cameraview): there is no camera device
// here, so frames come in through deliverFrame(); pictures are the last frame as JPEG.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {
    private final List<FrameProcessor> processors = new CopyOnWriteArrayList<>();
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final EnumMap<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private volatile boolean opened = false;
    private volatile Frame lastFrame;
    private Facing facing = Facing.BACK;
    private Grid grid = Grid.OFF;
    private int forcedIndex = -1;
    private int forcedOrientation = -1;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
        return true;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
        forcedIndex = -1;
    }

    public void setForceCameraIndex(int index) {
        forcedIndex = index;
    }

    public void setForceCameraOrientation(int degrees) {
        forcedOrientation = degrees;
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    public void addFrameProcessor(FrameProcessor processor) {
        if (processor != null) processors.add(processor);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /**
     * Only sets a flag in this stub; the library's open() starts the camera device and its
     * preview, while here no frame arrives until deliverFrame is called.
     */
    public void open() {
        opened = true;
    }

    public void close() {
        opened = false;
    }

    public void destroy() {
        opened = false;
        processors.clear();
        listeners.clear();
        lastFrame = null;
    }

    /**
     * What the camera device would do: hands one NV21 preview frame to the frame processors, on
     * the caller's thread, while the camera is open.
     */
    public void deliverFrame(byte[] nv21, int width, int height) {
        if (!opened) return;
        Frame frame = new Frame(nv21, new Size(width, height));
        lastFrame = frame;
        for (FrameProcessor p : processors) p.process(frame);
    }

    /**
     * The picture is the last preview frame as a JPEG, given to the listeners on the UI thread.
     */
    public void takePicture() {
        // The library's takePicture captures a full picture through the camera; this stub instead
        // encodes the last preview frame, and with no frame yet or a closed camera no listener is
        // called.
        final Frame f = lastFrame;
        if (!opened || f == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = f.getData();
        new YuvImage(data, ImageFormat.NV21, f.getSize().getWidth(), f.getSize().getHeight(), null)
                .compressToJpeg(new Rect(0, 0, f.getSize().getWidth(), f.getSize().getHeight()), 95, out);
        final PictureResult result = new PictureResult(out.toByteArray());
        post(new Runnable() {
            public void run() {
                for (CameraListener l : listeners) l.onPictureTaken(result);
            }
        });
    }
}
