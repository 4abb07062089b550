/*
 * setSource stops any earlier worker and starts one thread for the new stream. The worker and the
 * UI thread share source, running, frame and fps through volatile fields, and the worker asks for
 * redraws with postInvalidate. stopPlayback clears running and source, and each worker checks both
 * before its next read and then closes its own stream. onDraw reads only the latest frame, so
 * frames that arrive between two draws are never shown.
 */
package com.leaf.cctv.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import com.leaf.common.LeafUtility;

/**
 * Plays an MjpegInputStream: a worker thread reads the frames and the view draws the latest one.
 * Display mode 4 fits the frame into the view keeping its aspect ratio; others draw it centred at
 * its own size.
 */
public class MjpegView extends View {
    public static final int SIZE_BEST_FIT = 4;

    /**
     * Each worker compares this with the stream it captured. Once setSource or stopPlayback
     * changes it, the old worker leaves its loop instead of overwriting frame with pictures from
     * the old stream.
     */
    private volatile MjpegInputStream source;
    private Thread thread;
    private volatile boolean running = false;
    private volatile Bitmap frame;
    private int displayMode = SIZE_BEST_FIT;
    private boolean showFps = false;
    private volatile String fps = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public MjpegView(Context context) {
        super(context);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
    }

    /**
     * Replaces any stream being played and starts playing this one.
     */
    public void setSource(MjpegInputStream in) {
        stopPlayback();
        source = in;
        running = true;
        final MjpegInputStream playing = in;
        thread = new Thread(new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                int frames = 0;
                try {
                    // Both flags are checked only between frames. A read already in progress ends
                    // only when it returns or throws.
                    while (running && source == playing) {
                        Bitmap b = playing.readMjpegFrame();
                        if (b == null) break;
                        frame = b;
                        frames++;
                        long now = System.currentTimeMillis();
                        // Worked example: 24 frames in 1200 ms gives 24 * 1000 / 1200 = 20 fps.
                        // The division is integer, so 23.9 would show as 23.
                        if (now - start >= 1000) {
                            fps = frames * 1000 / (now - start) + " fps";
                            start = now;
                            frames = 0;
                        }
                        postInvalidate();
                    }
                } catch (Exception e) {
                    // After stopPlayback an exception from the interrupted or ending read is
                    // expected, so it is logged only while playback is still meant to run.
                    if (running) LeafUtility.log("mjpeg stream ended: " + e);
                }
                // closed here: closing from the UI thread could wait on a blocked read
                try {
                    playing.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        invalidate();
    }

    public void showFps(boolean b) {
        showFps = b;
        invalidate();
    }

    public void stopPlayback() {
        running = false;
        source = null;
        if (thread != null) thread.interrupt();
        thread = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = frame;
        if (b == null) return;
        int w = getWidth(), h = getHeight(), bw = b.getWidth(), bh = b.getHeight();
        if (displayMode == SIZE_BEST_FIT) {
            // Worked example: a 1080x600 view and a 640x480 frame give min(1.6875, 1.25) = 1.25,
            // so the frame is drawn at 800x600 with left 140 and top 0.
            float scale = Math.min((float) w / bw, (float) h / bh);
            bw = Math.round(bw * scale);
            bh = Math.round(bh * scale);
        }
        // In the other modes a frame larger than the view gets a negative left or top and is cut
        // off evenly on both sides.
        int left = (w - bw) / 2, top = (h - bh) / 2;
        canvas.drawBitmap(b, null, new Rect(left, top, left + bw, top + bh), paint);
        if (showFps && fps.length() > 0) {
            float tw = paint.measureText(fps), th = paint.getTextSize();
            paint.setColor(Color.BLACK);
            // The black box is the text width plus half the text size wide and 1.4 text sizes
            // tall. It sits at the frame's top-left corner, not the view's.
            canvas.drawRect(left, top, left + tw + th / 2, top + th * 1.4f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(fps, left + th / 4, top + th * 1.1f, paint);
        }
    }
}
