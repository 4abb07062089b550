/*
 * Embeds one camera source in a layout and picks how to show it from the source's type string: an
 * MJPEG view, a web view for iframe pages, an image view loaded with optional credentials, a
 * Vitamio player on a surface for RTSP, or a CameraView for device webcams. Callers set the public
 * flags and callbacks first, then call an init method, which builds the matching views through
 * initUI(). After that, start() and stop() drive playback, and destroy() releases the webcam. For
 * webcams, one frame processor feeds oneFrameProcessor, which passes frozen frames to background
 * threads for barcode decoding, periodic bitmap callbacks and face detection. Captured stills flow
 * through the capture, OK and retake buttons according to CaptureMode.
 */
package com.leaf.cctv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.leaf.cctv.R;
import com.leaf.cctv.object.CameraSource;
import com.leaf.cctv.object.MjpegView;
import com.leaf.cctv.util.CctvUtils;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.object.Base64;
import com.leaf.common.view.MyActivity;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Implements the Vitamio player listeners and the SurfaceHolder callback itself, so the RTSP path
 * can register this object directly. Only onPrepared and onVideoSizeChanged do any work.
 */
public class CctvView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    /**
     * Set by start() and cleared by stop() and destroy(). Picture and frame handlers drop their
     * work while it is false, so a callback arriving after stop() produces nothing.
     */
    public boolean active = false;
    public String myname = "";
    public Button captureBtn;
    public Button okBtn;
    public Button retakeBtn;
    /**
     * Read by start(), the picture handlers and the buttons. It decides whether the capture button
     * appears and whether a still waits for OK or is confirmed at once.
     */
    public CaptureMode showCaptureButtonMode = CaptureMode.NoCaptureButton;
    public CameraView cameraView;
    public CameraSource cameraSource;
    public MyCameraOKButtonCallback cameraOkBtnCallback;
    public MyCameraRetakeButtonCallback cameraRetakeBtnCallback;
    /**
     * Read in initUI() to decide whether to attach the frame processor, so it must be set before
     * initFromCameraSource or initManually runs.
     */
    public boolean qrCodeDecodingEnabled = false;
    public MyCameraQRCodeDetectedCallback cameraQRCodeDetectedCallback;
    public boolean showQrcodeAreaView = false;
    public boolean faceDetectionEnabled = false;
    public MyCameraFaceDetectionCallback cameraFaceDetectionCallback;
    // Faces scanned Overlay Variables
    public View faceOverlayView;
    public boolean faceMarkingEnabled = false;
    /**
     * Must hold at least four comma separated numbers whenever faceMarkingEnabled is true, because
     * the overlay code parses indices 0 to 3 with Float.parseFloat.
     */
    public String faceMarkingAttribute = "";
    /**
     * Zero turns periodic bitmaps off. A positive value is both the switch and the pause after
     * each callback, so 1000 yields at most about one bitmap per second.
     */
    public int bitmapCallbackEveryMilliseconds = 0;
    public MyCameraBitmapCallback cameraBitmapCallback;
    /**
     * Static, so it is shared by every instance. Once a detector reports it is not operational or
     * throws, every later decode in the process goes to ZXing and Google Vision is not tried
     * again.
     */
    private static boolean googleVisionReady = true;
    private MjpegView mv;
    private WebView wv;
    private ImageView iv;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    private MediaPlayer mMediaPlayer;
    private View qrcodeAreaView;
    private MyActivity ctx;
    /**
     * Each busy flag is set before a frame is handed to a worker thread and cleared by that thread
     * after its pause. At most one job of each kind runs at a time, and frames arriving in between
     * are dropped.
     */
    private boolean isProcessingFrameForQRCode;
    private boolean isProcessingFrameForFace;
    private boolean isProcessingFrameForBitmap;
    /**
     * Last still taken through the image or webcam capture path. The OK button passes an RGB_565
     * copy of it to cameraOkBtnCallback.
     */
    private Bitmap capturedBitmap;
    // Faces scanned bitmap variables
    private Bitmap faceBitmap;
    /**
     * Counts detections that passed the eye distance test. The face callback fires only while the
     * count is 1 before it is incremented, which is the second such detection; later detections do
     * not call it.
     */
    private int faceCount = 0;
    //For RTSP
    private boolean rtspPlayerFailedUrl1 = false;
    /**
     * Keeps the failure toast to one showing for the life of this view.
     */
    private boolean rtspPlayFailedToasted = false;
    /**
     * Delayed task that start() posts for RTSP. It is kept so that stop() can remove it.
     */
    private Runnable rtspLocalUrlFallback;
    /**
     * On the first failure, a non-empty local URL replaces url and is then cleared so it is never
     * tried twice, and start() runs again with it. Without a local URL, or on any later failure,
     * the toast is shown once. The listener returns false, so the error is not reported as
     * handled.
     */
    private MediaPlayer.OnErrorListener rtspError = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            if (!rtspPlayerFailedUrl1) {
                rtspPlayerFailedUrl1 = true;
                if (cameraSource.localurl != null && cameraSource.localurl.length() > 0) {
                    cameraSource.url = cameraSource.localurl;
                    cameraSource.localurl = "";
                    start();
                } else {
                    if (!rtspPlayFailedToasted)
                        LeafUtility.toast(ctx, R.string.video_failed_to_load);
                    rtspPlayFailedToasted = true;
                }
            } else {
                if (!rtspPlayFailedToasted)
                    LeafUtility.toast(ctx, R.string.video_failed_to_load);
                rtspPlayFailedToasted = true;
            }
            return false;
        }
    };
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * onPrepared and onVideoSizeChanged can arrive in either order. Playback starts in whichever
     * one runs second, once both flags are true.
     */
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean mIsVideoSizeKnown = false;

    public CctvView(Context context) {
        this(context, null);
    }

    /**
     * Inflates cctv_view into this layout. It supplies every child view that initUI() looks up by
     * id.
     */
    public CctvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cctv_view, this, true);
    }

    public void initManually(MyActivity ctx, String cameraType) {
        initManually(ctx, cameraType, "", "", "");
    }

    /**
     * Wraps the arguments in a new CameraSource. authBase64String is the Base64 form of
     * "user:password", which the image and RTSP paths decode.
     */
    public void initManually(MyActivity ctx, String cameraType, String url, String localurl, String authBase64String) {

        CameraSource cambean = new CameraSource();
        cambean.type = cameraType;
        cambean.url = url;
        cambean.localurl = localurl;
        cambean.cred = authBase64String;

        initFromCameraSource(ctx, cambean);
    }

    public void initFromCameraSource(MyActivity ctx, CameraSource cambean) {
        this.ctx = ctx;
        this.cameraSource = cambean;
        initUI();
    }

    /**
     * Runs callback when there is no source, or when its type is none of mjpeg, iframe, image,
     * rtsp or a type starting with webcam. Supported types return without calling it.
     */
    public void promptIfUnsupported(Runnable callback) {
        boolean supportedType = false;
        if (cameraSource != null) {
            if (cameraSource.type.equals("mjpeg") || cameraSource.type.equals("iframe") || cameraSource.type.equals("image") || cameraSource.type.equals("rtsp") || cameraSource.type.startsWith("webcam"))
                supportedType = true;
        }

        if (supportedType == false && callback != null)
            callback.run();
    }

    /**
     * Guards that stop a repeated initUI() from adding a second listener or frame processor to the
     * same CameraView. All three webcam features share the processor flag, because
     * oneFrameProcessor serves them all.
     */
    public boolean cameraViewAddedCameraListener;
    public boolean cameraViewAddedFrameProcessor;

    /**
     * Looks up the child views, hides the three buttons and wires OK and retake. It then prepares
     * only the view that matches cameraSource.type, which start() later fills. It returns at once
     * if no source was given.
     */
    private void initUI() {

        if (cameraSource == null)
            return;

        captureBtn = (Button) findViewById(R.id.captureBtn);
        okBtn = findViewById(R.id.okBtn);
        retakeBtn = findViewById(R.id.retakeBtn);
        faceOverlayView = (View) findViewById(R.id.faceRectangle);
        qrcodeAreaView = findViewById(R.id.qrcodeArea);

        captureBtn.setVisibility(View.GONE);
        okBtn.setVisibility(View.GONE);
        retakeBtn.setVisibility(View.GONE);

        // Sends an RGB_565 copy, so the receiver owns its own bitmap. The callback is skipped when
        // there is no still or it has been recycled, and the view is stopped afterwards in every
        // case.
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    if (cameraOkBtnCallback != null && capturedBitmap != null && capturedBitmap.isRecycled() == false) {
                        LeafUtility.log(myname + ": CctvView okBtn clicked. capturedBitmap not null");
                        Bitmap copyBit = capturedBitmap.copy(Bitmap.Config.RGB_565, false);
                        cameraOkBtnCallback.onGotBitmap(copyBit);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                stop();
            }
        });

        // Notifies the caller, then restarts the source. Through start(), this brings back the
        // capture button for the button modes.
        retakeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LeafUtility.log(myname + ": CctvView retakeBtn clicked");
                if (cameraRetakeBtnCallback != null)
                    cameraRetakeBtnCallback.onClick();
                start();
            }
        });

        LeafUtility.log(myname + ": CctvView initUI()");

        if (cameraSource.type.equals("mjpeg")) {
            // The MJPEG view is created in code and added to the container that the layout keeps
            // for it.
            mv = new MjpegView(getContext());
            mv.setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.mjpegcontainer)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.mjpegcontainer)).addView(mv);
        } else if (cameraSource.type.equals("iframe")) {
            wv = findViewById(R.id.webview);
            wv.setVisibility(View.VISIBLE);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLoadsImagesAutomatically(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.setWebChromeClient(new WebChromeClient());

            // Returning false keeps link navigation inside this web view.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });

        } else if (cameraSource.type.equals("image")) {
            iv = (ImageView) findViewById(R.id.cctvimg);
            iv.setVisibility(View.VISIBLE);

            // Copies the bitmap currently shown and stops loading. It then either switches to OK
            // and retake, or, in CaptureButtonConfirmImmediately, clicks OK itself so the copy
            // reaches cameraOkBtnCallback right away.
            captureBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (iv.getDrawable() == null)
                        return;

                    capturedBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, false);
                    stop();
                    LeafUtility.log(myname + ": CctvView image onBitmapReady()");

                    if (showCaptureButtonMode != CaptureMode.NoCaptureButton) {
                        ctx.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                captureBtn.setVisibility(View.GONE);
                                okBtn.setVisibility(View.VISIBLE);
                                retakeBtn.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    if (showCaptureButtonMode == CaptureMode.CaptureButtonConfirmImmediately)
                        okBtn.performClick();
                }
            });
        } else if (cameraSource.type.equals("rtsp")) {
            //initialize Vitamio
            Vitamio.isInitialized(ctx);
            //initialize view
            mPreview = (SurfaceView) findViewById(R.id.rtspSurfaceView);
            mPreview.setVisibility(View.VISIBLE);
            // The callback is registered so surface events reach this object. start() later hands
            // this holder to the player as its display.
            holder = mPreview.getHolder();
            holder.addCallback(this);
            holder.setFormat(PixelFormat.RGBA_8888);
            //start method will start streaming
        } else if (cameraSource.type.startsWith("webcam")) {
            Log.d("Webcam", "initUI: webcam detected");
            cameraView = findViewById(R.id.cameraView);
            // Tapping the preview triggers autofocus.
            cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);

            // The barcode, periodic bitmap and face branches each add the same processor only if
            // none has been added yet. oneFrameProcessor then checks each feature flag for every
            // frame.
            if (qrCodeDecodingEnabled) {

                if (showQrcodeAreaView) {
                    qrcodeAreaView.setVisibility(View.VISIBLE);
                } else {
                    qrcodeAreaView.setVisibility(View.GONE);
                }

                if (cameraViewAddedFrameProcessor == false) {
                    cameraViewAddedFrameProcessor = true;
                    cameraView.addFrameProcessor(new FrameProcessor() {

                        @Override
                        public void process(Frame frame) {
                            oneFrameProcessor(frame);
                        }
                    });
                }
            }

            if (bitmapCallbackEveryMilliseconds > 0 && cameraBitmapCallback != null) {
                LeafUtility.log("CctvView initUI() bitmapCallbackEveryMilliseconds > 0 ");

                if (cameraViewAddedFrameProcessor == false) {
                    cameraViewAddedFrameProcessor = true;
                    LeafUtility.log("CctvView initUI() bitmapCallbackEveryMilliseconds > 0 added FrameProcessor");
                    cameraView.addFrameProcessor(new FrameProcessor() {

                        @Override
                        public void process(Frame frame) {
                            oneFrameProcessor(frame);
                        }
                    });
                }
            }

            if (faceDetectionEnabled) {
                LeafUtility.log("CctvView initUI() FaceDetectionEnabled ");

                if (cameraViewAddedFrameProcessor == false) {
                    cameraViewAddedFrameProcessor = true;
                    LeafUtility.log("CctvView initUI() FaceDetectionEnabled added FrameProcessor");
                    cameraView.addFrameProcessor(new FrameProcessor() {

                        @Override
                        public void process(Frame frame) {
                            oneFrameProcessor(frame);
                        }
                    });
                }
            }

            if (cameraViewAddedCameraListener == false) {
                cameraViewAddedCameraListener = true;
                cameraView.addCameraListener(new CameraListener() {

                    public void onPictureTaken(PictureResult result) {

                        // takePicture results can arrive after stop(). They are ignored once the
                        // view is no longer active.
                        if (active == false) {
                            LeafUtility.log(myname + ": CctvView onPictureTaken() not active return");
                            return;
                        }

                        LeafUtility.log(myname + ": CctvView onPictureTaken()");
                        super.onPictureTaken(result);
                        // The camera is closed before decoding, so the preview freezes on the
                        // taken picture.
                        stop();

                        byte[] byteArray = result.getData();

                        // Limits of 0 and 0 mean no size cap, so decodeBitmap decodes the
                        // full-size image.
                        capturedBitmap = decodeBitmap(byteArray, 0, 0);

                        LeafUtility.log(myname + ": CctvView onPictureTaken webcam onBitmapReady()");

                        if (showCaptureButtonMode != CaptureMode.NoCaptureButton) {
                            ctx.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    captureBtn.setVisibility(View.GONE);
                                    okBtn.setVisibility(View.VISIBLE);
                                    retakeBtn.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        if (showCaptureButtonMode == CaptureMode.CaptureButtonConfirmImmediately)
                            okBtn.performClick();
                    }
                });
            }

            cameraView.setVisibility(View.VISIBLE);

            // Only requests the picture; the result comes back through onPictureTaken above.
            captureBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    cameraView.takePicture();
                }
            });
        }
    }

    /**
     * Runs for each preview frame. For each enabled feature it drops the frame if the view is
     * inactive or that feature's worker is busy. Otherwise it freezes the frame, so the data
     * outlives this callback, and hands it to a new thread. A return in an earlier branch skips
     * the later features for that same frame.
     */
    private void oneFrameProcessor(Frame frame) {

        if (frame == null)
            return;

        if (qrCodeDecodingEnabled) {
            if (active == false || isProcessingFrameForQRCode) {
                LeafUtility.log("oneFrameProcessor QRCodeDecodingEnabled callback got frame! but not active or isProcessingFrameForQRCode");
                return;
            }

            // The flag is set before the thread starts, so the next preview frame already sees the
            // scan as busy.
            isProcessingFrameForQRCode = true;
            final Frame f = frame.freeze();

            LeafUtility.log("oneFrameProcessor QRCodeDecodingEnabled callback got frame!");

            new Thread(new Runnable() {
                String result = null;

                public void run() {
                    // Preview data is passed as NV21 bytes with the frame's own width and height.
                    result = CctvView.detectQRCodeFromFrame(getContext(), f.getData(), f.getSize().getWidth(), f.getSize().getHeight());

                    if (result != null && result.length() > 0 && cameraQRCodeDetectedCallback != null) {
                        LeafUtility.log(myname + ": CctvView found bar/QRCode = " + result);

                        LeafUtility.playSoundEffect(ctx, R.raw.scanned_beep);

                        // post() runs the callback on the UI thread, so the receiver may touch
                        // views.
                        post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    cameraQRCodeDetectedCallback.onDetectedQRCode(result);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // After a hit the flag clears at once, with no pause. After a miss the 500
                        // ms sleep below limits scanning to about two frames per second.
                        isProcessingFrameForQRCode = false;
                        return;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isProcessingFrameForQRCode = false;
                }
            }).start();
        }
        // end of qr

        if (bitmapCallbackEveryMilliseconds > 0) {
            if (active == false || isProcessingFrameForBitmap)
                return;

            final Frame f = frame.freeze();

            // The worker sleeps bitmapCallbackEveryMilliseconds after each callback before
            // clearing this flag, which is how the interval is enforced.
            isProcessingFrameForBitmap = true;
            LeafUtility.log("oneFrameProcessor bitmapCallbackEveryMilliseconds callback got frame!");

            new Thread(new Runnable() {
                public void run() {

                    if (cameraBitmapCallback != null)
                        cameraBitmapCallback.onGotBitmap(CctvUtils.convertCameraFrameToBitmap(f));

                    try {
                        Thread.sleep(bitmapCallbackEveryMilliseconds);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isProcessingFrameForBitmap = false;
                }
            }).start();
        }
        // end of bitmap

        if (faceDetectionEnabled) {
            LeafUtility.log("oneFrameProcessor FaceDetectionEnabled callback got frame! (1)");
            if (active == false || isProcessingFrameForFace)
                return;

            final Frame f = frame.freeze();

            isProcessingFrameForFace = true;
            LeafUtility.log("oneFrameProcessor FaceDetectionEnabled callback got frame! (2)");

            new Thread(new Runnable() {
                public void run() {

                    // A null result means the frame could not be converted. The busy flag is
                    // released so the next frame can try.
                    faceBitmap = CctvUtils.convertCameraFrameToBitmap(f);
                    if (faceBitmap == null) {
                        isProcessingFrameForFace = false;
                        return;
                    }
                    // Turned a quarter turn and then mirrored, so the detector sees the image the
                    // way the front preview shows it.
                    faceBitmap = LeafUI.getRotatedBitmap(faceBitmap, 90);
                    LeafUtility.log("faceBitmap=" + faceBitmap);
                    // mirror horizontally
                    Matrix matrix = new Matrix();
                    matrix.preScale(-1, 1);

                    faceBitmap = Bitmap.createBitmap(faceBitmap, 0, 0, faceBitmap.getWidth(), faceBitmap.getHeight(), matrix, true);
                    // Android's FaceDetector only accepts RGB_565 bitmaps, hence this converted
                    // copy.
                    Bitmap mirror = faceBitmap.copy(Bitmap.Config.RGB_565, true);

                    FaceDetector faceDetector = null;
                    int facesFound = 0;
                    // A one-element array makes the detector report at most one face.
                    FaceDetector.Face[] faces = new FaceDetector.Face[1];
                    faceDetector = new FaceDetector(mirror.getWidth(), mirror.getHeight(), faces.length);
                    facesFound = faceDetector.findFaces(mirror, faces);

                    // A face counts only when its eye distance in the rotated bitmap is at least
                    // 47 pixels, so small or distant faces are ignored and the overlay is hidden.
                    if (facesFound > 0 && cameraFaceDetectionCallback != null && faces[0].eyesDistance() >= 47) {

                        if (faceMarkingEnabled) {
                            ctx.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // attributes: height factor, width factor, x divisor, y divisor
                                    String[] attr = faceMarkingAttribute.split(",");
                                    FaceDetector.Face face = faces[0];
                                    PointF pf = new PointF();
                                    face.getMidPoint(pf);
                                    float dist = face.eyesDistance();

                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) faceOverlayView.getLayoutParams();
                                    // Worked example with attributes "3,2.5,2,2", eye distance 60
                                    // and midpoint (400, 300): height 180, width 150, top margin
                                    // 300/2=150, left margin 400/2=200.
                                    params.height = (int) (dist * Float.parseFloat(attr[0]));
                                    params.width = (int) (dist * Float.parseFloat(attr[1]));

                                    params.topMargin = (int) (pf.y / Float.parseFloat(attr[3]));
                                    params.leftMargin = (int) (pf.x / Float.parseFloat(attr[2]));

                                    faceOverlayView.setLayoutParams(params);
                                    faceOverlayView.requestLayout();
                                    faceOverlayView.setVisibility(View.VISIBLE);

                                    Log.d("FaceOverlay", "Face Position: " + pf.x + "|" + pf.y + "|" + dist);

                                }
                            });
                        }
                        if (faceCount == 1)
                            cameraFaceDetectionCallback.onGotFace(mirror);

                        faceCount++;
                    } else {
                        // With no qualifying face, the overlay is hidden on the UI thread.
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                faceOverlayView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isProcessingFrameForFace = false;

                }
            }).start();
            // end of faceDetectionEnabled
        }

    }

    /**
     * Decodes one barcode from NV21 frame bytes and returns its text, or an empty string when
     * nothing is found. Google Vision is tried while googleVisionReady holds, with a new detector
     * built and released on every call. If the detector cannot be built or is not operational,
     * this call and all later calls use ZXing instead.
     */
    public static String detectQRCodeFromFrame(Context ctx, byte[] b, int width, int height) {

        String barcodeResult = "";
        BarcodeDetector detector = null;

        if (googleVisionReady) {
            try {
                detector = new BarcodeDetector.Builder(ctx)
                        .setBarcodeFormats(0)
                        .build();

                googleVisionReady = detector.isOperational();
            } catch (Exception e) {
                googleVisionReady = false;
            }
        }

        if (googleVisionReady) {
            try {
                ByteBuffer byteBuffer = ByteBuffer.wrap(b);
                com.google.android.gms.vision.Frame.Builder frameBuilder = new com.google.android.gms.vision.Frame.Builder();
                frameBuilder.setImageData(byteBuffer,
                        width,
                        height,
                        ImageFormat.NV21);

                SparseArray<Barcode> barcodes = detector.detect(frameBuilder.build());
                LeafUtility.log("google vision detected bar/qr count = " + barcodes.size());

                if (barcodes.size() > 0) {
                    // Only the first barcode found is returned. displayValue is its readable text.
                    barcodeResult = barcodes.valueAt(0).displayValue;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                detector.release();
            }
        } else {
            LeafUtility.log("google vision not working, use zxing");
            Reader zxReader = new MultiFormatReader();
            // ZXing works on a Bitmap, so the NV21 bytes are converted first. A failed conversion
            // yields the empty result.
            Bitmap bit = CctvUtils.convertFrameByteArrayToBitmap(b, width, height);
            if (bit == null)
                return "";

            Bitmap rotated = LeafUI.getRotatedBitmap(bit, 90);

            BinaryBitmap bitmap = CctvUtils.convertBitmapToBinaryBitmap(bit);
            BinaryBitmap bitmap2 = CctvUtils.convertBitmapToBinaryBitmap(rotated);

            try {
                // try the rotated frame first, then the original one
                com.google.zxing.Result zxResult = zxReader.decode(bitmap2, CctvView.getDecodeHintsMap());
                barcodeResult = zxResult.getText();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // The reader is reset between attempts so the first decode leaves no state
                    // behind for the second.
                    zxReader.reset();
                    com.google.zxing.Result zxResult = zxReader.decode(bitmap, CctvView.getDecodeHintsMap());
                    barcodeResult = zxResult.getText();
                } catch (Exception e2) {
                    e2.printStackTrace();

                }
            } finally {
                zxReader.reset();
            }
        }

        return barcodeResult;
    }


    public interface MyCameraRetakeButtonCallback {
        public void onClick();
    }

    public interface MyCameraOKButtonCallback {
        public void onGotBitmap(Bitmap codBit);
    }

    public interface MyCameraQRCodeDetectedCallback {
        public void onDetectedQRCode(String qrcodeData) throws ParseException;
    }

    public interface MyCameraFaceDetectionCallback {
        public void onGotFace(Bitmap faceBit);
    }

    public interface MyCameraBitmapCallback {
        public void onGotBitmap(Bitmap b);
    }

    public CameraView getCameraViewObject() {
        return cameraView;
    }

    /**
     * Builds a new hint map on each call. TRY_HARDER makes ZXing spend more effort per image, and
     * POSSIBLE_FORMATS limits it to QR codes plus seven linear barcode formats.
     */
    public static Map<DecodeHintType, Object> getDecodeHintsMap() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        Vector<BarcodeFormat> formats = new Vector<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.CODE_93);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.UPC_A);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

        return hints;
    }

    /**
     * Marks the view active, starts whatever initUI() prepared for the type, then sets button
     * visibility from showCaptureButtonMode. It does nothing without a source. The mjpeg, iframe
     * and image branches are skipped if initUI() did not create their view.
     */
    public void start() {

        if (cameraSource == null)
            return;

        LeafUtility.log(myname + ": CctvView start()");
        active = true;

        if (cameraSource.type.equals("mjpeg") && mv != null)
            CctvUtils.loadMotionJpegToMjpegViewAsync(ctx, mv, cameraSource.url, cameraSource.localurl, cameraSource.cred);
        else if (cameraSource.type.equals("iframe") && wv != null) {
            LeafUtility.log(myname + ": iframe url=" + cameraSource.url + ";");
            wv.loadUrl(cameraSource.url);
        } else if (cameraSource.type.equals("image") && iv != null) {
            int cacheFlag = (LeafUtility.api11above()) ? 0 : 2;
            // Clears the "stop" marker that stop() puts on the image view.
            iv.setTag(null);

            String user = "";
            String pwd = "";

            // cred holds Base64 of "user:password". A decoded "user:pass" gives user "user" and
            // password "pass". Without a colon, or on a decode error, both stay empty.
            if (cameraSource.cred.length() > 0) {
                try {
                    String userPwd = new String(Base64.decode(cameraSource.cred), "UTF-8");
                    if (userPwd.contains(":")) {
                        String[] aUserPwd = userPwd.split(":");
                        user = aUserPwd[0];
                        pwd = aUserPwd[1];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LeafUI.loadPhotoWithAuthToImageViewAsync(ctx, cameraSource.url, cameraSource.localurl, true, user, pwd, iv, LeafUI.getScreenWidth(ctx), LeafUI.getScreenHeight(ctx), cacheFlag);
        } else if (cameraSource.type.equals("rtsp")) {
            String finalUrl = cameraSource.url;
            if (cameraSource.cred != null && cameraSource.cred.length() > 0) {
                try {
                    finalUrl = finalUrl.replace("rtsp://", "rtsp://" + new String(Base64.decode(cameraSource.cred), "UTF-8") + "@");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            try {
                // A new player is made on each start. prepareAsync returns at once, and playback
                // begins in onPrepared or onVideoSizeChanged.
                mMediaPlayer = new MediaPlayer(ctx);
                mMediaPlayer.setDataSource(finalUrl);
                mMediaPlayer.setDisplay(holder);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setOnErrorListener(rtspError);
                mMediaPlayer.prepareAsync();

                if (cameraSource.localurl != null && cameraSource.localurl.length() > 0) {
                    // fall back to the local url if the first one has neither failed nor started
                    // playing by then; stop() cancels this
                    getHandler().postDelayed(rtspLocalUrlFallback = new Runnable() {
                        public void run() {

                            // Calling stop() releases the first player. The direct onError call
                            // then switches to the local URL through rtspError, the same way a
                            // real failure would.
                            if (mMediaPlayer != null && cameraSource.localurl != null && cameraSource.localurl.length() > 0 && rtspPlayerFailedUrl1 == false && !mMediaPlayer.isPlaying()) {
                                stop();
                                rtspError.onError(mMediaPlayer, 0, 0);
                            }
                        }
                    }, 8 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (cameraSource.type.startsWith("webcam")) {
            // "webcam@2" forces camera index 2, and a suffix that is not a number gives -1.
            // "webcam.1" selects the front camera. Any other webcam type uses the back camera.
            if (cameraSource.type.startsWith("webcam@")) {
                int detectedCameraIndex = LeafUtility.parseIntOrDefault(cameraSource.type.replace("webcam@", ""), -1);
                cameraView.setForceCameraIndex(detectedCameraIndex);
            } else if (cameraSource.type.equals("webcam.1"))
                cameraView.setFacing(Facing.FRONT);
            else cameraView.setFacing(Facing.BACK);

            // An orientation of -1 leaves the camera's own orientation unchanged.
            if (cameraSource.orientation != -1) {
                cameraView.setForceCameraOrientation(cameraSource.orientation);
            }

            cameraView.open();
        }

        // Auto capture keeps all buttons hidden, and the two button modes show only capture.
        // NoCaptureButton leaves visibility as it is.
        if (this.showCaptureButtonMode == CaptureMode.NoCaptureButtonAutoCapture) {
            captureBtn.setVisibility(View.GONE);
            okBtn.setVisibility(View.GONE);
            retakeBtn.setVisibility(View.GONE);
        } else if (showCaptureButtonMode != CaptureMode.NoCaptureButton) {
            captureBtn.setVisibility(View.VISIBLE);
            okBtn.setVisibility(View.GONE);
            retakeBtn.setVisibility(View.GONE);
        }
    }

    public void showRetakeButton() {
        if (showCaptureButtonMode != CaptureMode.NoCaptureButton)
            retakeBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the view inactive, cancels the pending RTSP fallback and stops the active source.
     * MJPEG playback stops, the image view is tagged "stop", the RTSP player is released and the
     * webcam is closed, while iframe pages keep running. All buttons are hidden except in
     * NoCaptureButton mode.
     */
    public void stop() {

        if (cameraSource == null)
            return;

        LeafUtility.log(myname + ": CctvView stop()");
        active = false;
        removeCallbacks(rtspLocalUrlFallback);

        if (cameraSource.type.equals("mjpeg") && mv != null) {
            try {
                mv.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (cameraSource.type.equals("iframe") && wv != null) {
            // nothing to stop for iframe
        } else if (cameraSource.type.equals("image") && iv != null) {
            iv.setTag("stop");
        } else if (cameraSource.type.equals("rtsp") && mMediaPlayer != null) {
            mMediaPlayer.release();
        } else if (cameraSource.type.startsWith("webcam")) {
            cameraView.close();
        }

        if (showCaptureButtonMode != CaptureMode.NoCaptureButton) {
            captureBtn.setVisibility(View.GONE);
            okBtn.setVisibility(View.GONE);
            retakeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Clears active, drops the MJPEG view and RTSP player references, and destroys the camera view
     * if one exists. System.gc() is only a request to the runtime.
     */
    public void destroy() {
        active = false;
        mv = null;
        mMediaPlayer = null;

        if (cameraView != null)
            cameraView.destroy();

        System.gc();
    }

    // ============== RTSP =================

    public void onBufferingUpdate(MediaPlayer arg0, int percent) {

    }

    public void onCompletion(MediaPlayer arg0) {
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        LeafUtility.log(myname + ": onVideoSizeChanged called");
        // Size reports of zero are ignored, so playback waits for a real size.
        if (width == 0 || height == 0) {
            LeafUtility.log(myname + ": invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            // The surface buffer is fixed to the video size before playback starts.
            holder.setFixedSize(mVideoWidth, mVideoHeight);
            mMediaPlayer.start();
        }
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        LeafUtility.log(myname + ": onPrepared called");
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            holder.setFixedSize(mVideoWidth, mVideoHeight);
            mMediaPlayer.start();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {

    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * A limit of zero or less means unbounded. With a real limit, the bounds are read first
     * without decoding pixels, then the image is decoded at the sample size from
     * computeSampleSize. It returns whatever BitmapFactory returns, which is null for undecodable
     * data.
     */
    private Bitmap decodeBitmap(byte[] data, int maxWidth, int maxHeight) {
        if (maxWidth <= 0) maxWidth = Integer.MAX_VALUE;
        if (maxHeight <= 0) maxHeight = Integer.MAX_VALUE;
        Bitmap bitmap;
        if (maxWidth < Integer.MAX_VALUE || maxHeight < Integer.MAX_VALUE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int outHeight;
            int outWidth;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            {
                outHeight = options.outHeight;
                outWidth = options.outWidth;
            }
            options.inSampleSize = computeSampleSize(outWidth, outHeight, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }

    // Picks a power-of-2 sample size for down sampling a bitmap towards the target size.
    private int computeSampleSize(int width, int height, int targetWidth, int targetHeight) {
        // Example: 4000x3000 with a 1000x1000 target. Size 2 leaves height 1500; size 4 leaves
        // width 1000, still not below target; size 8 gives 500x375 and the loop stops, returning
        // 8.
        int sampleSize = 1;
        if (width > targetWidth || height > targetHeight) {
            while (height / sampleSize >= targetHeight || width / sampleSize >= targetWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * NoCaptureButton leaves the buttons alone. NoCaptureButtonAutoCapture keeps them hidden.
     * CaptureButtonNeedConfirm waits for OK after a capture, and CaptureButtonConfirmImmediately
     * clicks OK itself.
     */
    public enum CaptureMode {
        NoCaptureButton, NoCaptureButtonAutoCapture, CaptureButtonNeedConfirm, CaptureButtonConfirmImmediately
    }

}
