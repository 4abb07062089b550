package com.leaf.cctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.leaf.common.view.MyActivity;
import com.leaf.cctv.view.CctvView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.leaf.app.AppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class CctvViewTest {
    private HttpServer server;
    private MyActivity act;
    private CctvView view;
    private String auth;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cam.mjpg", ex -> {
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
                for (int i = 0; i < colors.length; i++) {
                    byte[] jpg = jpeg(colors[i]);
                    // the last part comes without Content-Length: read up to the JPEG end marker
                    String len = i < 2 ? "Content-Length: " + jpg.length + "\r\n" : "";
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\n" + len + "\r\n").getBytes());
                    out.write(jpg);
                    out.write("\r\n".getBytes());
                    out.flush();
                }
            }
        });
        server.createContext("/snap.jpg", ex -> {
            auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] jpg = jpeg(Color.MAGENTA);
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, jpg.length);
            ex.getResponseBody().write(jpg);
            ex.close();
        });
        server.start();
        act = Robolectric.buildActivity(MyActivity.class).setup().get();
        view = new CctvView(act);
        act.setContentView(view);
    }

    @After
    public void tearDown() {
        view.stop();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Lets the UI thread run until the view's centre shows the colour, or 10 s pass. */
    private int centreColour(View v, int wanted) throws InterruptedException {
        Bitmap shot = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        int c = 0;
        for (int i = 0; i < 200 && !near(c, wanted); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            v.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 160, 120);
            shot.eraseColor(Color.BLACK);
            v.draw(new Canvas(shot));
            c = shot.getPixel(80, 60);
        }
        return c;
    }

    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    @Test
    public void mjpegCameraDrawsTheStreamedFrames() throws Exception {
        view.initManually(act, "mjpeg", url("/cam.mjpg"), "", "");
        view.start();
        // the third frame is the last one drawn: parts with and without Content-Length were read
        int c = centreColour(view, Color.BLUE);
        assertTrue(Integer.toHexString(c), near(c, Color.BLUE));
    }

    @Test
    public void imageCameraLoadsItsUrlWithTheCredentials() throws Exception {
        String cred = Base64.encodeToString("guard:s3cret".getBytes(), Base64.NO_WRAP);
        view.initManually(act, "image", url("/snap.jpg"), "", cred);
        view.start();
        int c = centreColour(view.findViewById(R.id.cctvimg), Color.MAGENTA);
        assertTrue(Integer.toHexString(c), near(c, Color.MAGENTA));
        assertEquals("Basic " + cred, auth);
    }

    @Test
    public void qrCodeInACameraFrameIsDecoded() throws Exception {
        final String[] found = new String[1];
        view.qrCodeDecodingEnabled = true;
        view.cameraQRCodeDetectedCallback = text -> found[0] = text;
        view.initManually(act, "webcam.0");
        view.start();

        BitMatrix qr = new QRCodeWriter().encode("LEAF-GATE-0042", BarcodeFormat.QR_CODE, 240, 240);
        int w = qr.getWidth(), h = qr.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (qr.get(x, y) ? 0 : 255);
        view.cameraView.deliverFrame(nv21, w, h);

        for (int i = 0; i < 200 && found[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("LEAF-GATE-0042", found[0]);
    }

    @Test
    public void stoppingAnRtspCameraCancelsItsLocalUrlFallback() throws Exception {
        view.initManually(act, "rtsp", "rtsp://127.0.0.1:1/cam", "rtsp://127.0.0.1:2/cam", "");
        view.start();
        view.stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertTrue(!view.active);
    }
}
