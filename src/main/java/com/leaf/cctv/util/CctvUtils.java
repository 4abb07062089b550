/*
 * Holds static helpers for camera and MJPEG video work that share no state. One opens an MJPEG
 * stream on a worker thread and attaches it to a view on the UI thread, falling back once to a
 * second URL. Two turn NV21 preview bytes into a Bitmap by compressing them to JPEG at quality 90
 * and decoding the result. One builds a ZXing BinaryBitmap from a Bitmap's pixels, and one rotates
 * an NV21 buffer by 90, 180 or 270 degrees.
 */
package com.leaf.cctv.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.leaf.cctv.R;
import com.leaf.cctv.object.MjpegInputStream;
import com.leaf.cctv.object.MjpegView;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyActivity;
import com.otaliastudios.cameraview.frame.Frame;

import java.io.ByteArrayOutputStream;

public class CctvUtils {
    /**
     * Opening the stream runs on a new thread so the network read stays off the main thread. Only
     * the view work is posted back through runOnUiThread. If the stream fails and localUrl is
     * non-empty, the method calls itself with localUrl as the URL and null as the fallback, so
     * there is at most one fallback attempt. The toast shows only when that is also used up.
     */
    public static void loadMotionJpegToMjpegViewAsync(final MyActivity ctx, final MjpegView mv, final String url, final String localUrl, final String cred){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MjpegInputStream res = null;
                // Null or empty credentials take the plain read.
                if(cred != null && cred.length() > 0) {
                    res = MjpegInputStream.read(url, cred);
                }else{
                    res = MjpegInputStream.read(url);
                }
                // Copied into a final local so the UI-thread Runnable can capture it.
                final MjpegInputStream result = res;
                ctx.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             // With no view to show it, an opened stream is closed so its
                             // connection is not left open.
                             if (mv == null) {
                                 LeafUtility.log("mjpeg mv null");
                                 if (result != null) {
                                     try {
                                         result.close();
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }
                                 }
                                 return;
                             }
                             if (result != null) {
                                 LeafUtility.log("mjpeg OK!!!");
                                 mv.setSource(result);
                                 mv.setDisplayMode(4);
                                 mv.showFps(true);
                             } else {
                                 LeafUtility.log("mjpeg stream null");
                                 if(localUrl != null && localUrl.length() > 0){
                                     loadMotionJpegToMjpegViewAsync(ctx, mv, localUrl, null, cred);
                                 }else {
                                     // The toast is skipped once the activity is marked finished.
                                     if(ctx != null && !ctx.finished) LeafUtility.toast(ctx, R.string.video_failed_to_load);
                                 }
                             }
                         }
                     }
                );
            }
        }).start();
    }
    /**
     * Casts the frame data to byte[] and treats it as NV21 at the frame's size. The JPEG round
     * trip at quality 90 is lossy. Any exception, including a failed cast, is printed and null is
     * returned.
     */
    public static Bitmap convertCameraFrameToBitmap(Frame frame) {
        Bitmap bitmap = null;
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            YuvImage yuvImage = new YuvImage((byte[])frame.getData(), ImageFormat.NV21,
                    frame.getSize().getWidth(),
                    frame.getSize().getHeight(),
                    null);

            // The crop rectangle covers the whole frame, so nothing is trimmed.
            yuvImage.compressToJpeg(new Rect(0, 0,
                    frame.getSize().getWidth(),
                    frame.getSize().getHeight()), 90, out);
            byte[] imageBytes = out.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            out.flush(); out.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Works like the frame version but takes raw bytes and an explicit size. An NV21 buffer needs
     * width*height*3/2 bytes, for example 640x480 needs 460800. On any exception it returns null.
     */
    public static Bitmap convertFrameByteArrayToBitmap(byte[] data, int width, int height) {
        Bitmap bitmap = null;
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21,
                    width,
                    height,
                    null);
            yuvImage.compressToJpeg(new Rect(0, 0,
                    width,
                    height), 90, out);
            byte[] imageBytes = out.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            out.flush(); out.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Copies every pixel as an ARGB int, row by row with stride equal to width. RGBLuminanceSource
     * reduces these to luminance and HybridBinarizer thresholds them for ZXing decoding. A 640x480
     * bitmap needs a 307200-int array, about 1.2 MB.
     */
    public static BinaryBitmap convertBitmapToBinaryBitmap(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource( width, height, pixels);
        // 二值化對比圖片作最後處理
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        return binaryBitmap;
    }
    /**
     * NV21 holds a width*height luma plane followed by interleaved chroma byte pairs, one pair per
     * 2x2 pixel block. Rotation 0 returns the same input array, not a copy. Only 90, 180 and 270
     * get past the check. For 90, a pixel (x, y) lands at (height-1-y, x) in a height-by-width
     * image. For example, with width 4 and height 2, (0,0) goes to output index 1.
     */
    public static byte[] rotateNV21(byte[] input, int width, int height, int rotation) {
        if (rotation == 0){
            return input;
        }
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }
        final byte[] output = new byte[input.length];
        final int frameSize = width * height;
        final boolean swap = rotation % 180 != 0;
        // 90 % 270 and 180 % 270 are non-zero, so the horizontal flip applies to 90 and 180 but
        // not 270.
        final boolean xflip = rotation % 270 != 0;
        // The vertical flip applies to 180 and 270. 180 flips both axes without swapping, giving
        // (width-1-x, height-1-y).
        final boolean yflip = rotation >= 180;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int yIn = y * width + x;
                // The chroma row is y>>1, each chroma row is width bytes long, and x & ~1 rounds
                // down to the even column of the pair. For example, x=3, y=5 reads frameSize +
                // 2*width + 2.
                final int uIn = frameSize + (y >> 1) * width + (x & ~1);
                final int vIn = uIn + 1;
                final int wOut = swap ? height : width;
                final int hOut = swap ? width : height;
                final int xOut = swap ? y  : x;
                final int yOut = swap ? x : y;
                final int xo = xflip ? wOut - xOut - 1 : xOut;
                final int yo = yflip ? hOut - yOut - 1 : yOut;
                // Each output chroma pair is written once for every luma pixel of its 2x2 block.
                // With even width and height, the four source pixels share one input pair, so the
                // repeated writes agree.
                final int oy= frameSize + (yo >> 1) * wOut + (xo & ~1);
                final int vOut = oy + 1;
                int ov = yo * wOut + xo;
                output[ov] = (byte) (input[yIn] & 0xFF);
                output[oy] = (byte) (input[uIn] & 0xFF);
                output[vOut] = (byte) (input[vIn] & 0xFF);
            }
        }
        return output;
    }
}
