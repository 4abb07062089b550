// Stand-in for the ZXing "Barcode Scanner" capture screen (com.google.zxing.client.android.CaptureActivity,
// not served): decodes camera preview frames, or an image given as the intent data (a file or
// content Uri, where no camera is at hand), with zxing core and returns "SCAN_RESULT" with RESULT_OK;
// with ALLOW_SWITCH_CAMERA a button returns result code 99 with the next "camera_id".
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private int cameraId;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        String formats = in.getStringExtra("SCAN_FORMATS");
        if (formats != null) {
            List<BarcodeFormat> list = new ArrayList<>();
            for (String f : formats.split(",")) list.add(BarcodeFormat.valueOf(f.trim()));
            hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        if (in.getData() != null) {
            decodeImage(in);
            return;
        }
        int n = Camera.getNumberOfCameras();
        cameraId = in.getIntExtra("SCAN_CAMERA_ID", 0);
        if (cameraId < 0 || cameraId >= n) cameraId = 0;
        if (n == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        if (in.getBooleanExtra("ALLOW_SWITCH_CAMERA", false) && n > 1) {
            Button sw = new Button(this);
            sw.setText("\u21BB");
            sw.setOnClickListener(v -> {
                setResult(99, new Intent().putExtra("camera_id", (cameraId + 1) % n));
                finish();
            });
            root.addView(sw, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        }
        setContentView(root);
    }

    private void decodeImage(Intent in) {
        Bitmap bmp = null;
        try (InputStream is = getContentResolver().openInputStream(in.getData())) {
            bmp = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Result r = null;
        if (bmp != null) {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            r = decode(new RGBLuminanceSource(w, h, px));
        }
        if (r == null) setResult(RESULT_CANCELED);
        else deliver(r);
        finish();
    }

    private Result decode(LuminanceSource src) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void deliver(Result r) {
        done = true;
        // Only the decoded text and its format are returned. ZXing's own CaptureActivity also adds
        // extras such as SCAN_RESULT_BYTES when the barcode carries raw bytes.
        setResult(RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", r.getText())
                .putExtra("SCAN_RESULT_FORMAT", r.getBarcodeFormat().toString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing() || camera != null) return;
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done || data == null) return;
        Camera.Size s = cam.getParameters().getPreviewSize();
        // The whole preview frame is decoded. ZXing's own activity decodes only the part of the
        // frame inside its on-screen viewfinder rectangle.
        Result r = decode(new PlanarYUVLuminanceSource(data, s.width, s.height, 0, 0, s.width, s.height, false));
        if (r == null) return;
        deliver(r);
        // Without the extra, the wait here is 0 ms, so the screen closes as soon as a code is
        // read. ZXing's own activity waits 1500 ms when the extra is absent.
        long delay = getIntent().getLongExtra("RESULT_DISPLAY_DURATION_MS", 0L);
        getWindow().getDecorView().postDelayed(this::finish, delay);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
