/*
 * Shows the signed-in user's ID card with a short-lived barcode and/or QR code fetched from the
 * server, plus a scanner tab that opens the ZXing capture screen and sends each scanned string
 * back to the server for lookup. onCreate waits until the main content is measured and then calls
 * setupPage, which wires the menu, tabs and scan button, fills in the profile, and picks the first
 * tab by simulating a click. Selecting the card tab runs refreshTabContent and then get_barcode,
 * which shares lastGenerateTime, validityMs and regenRunnable with the lifecycle methods so that a
 * code is reused until it expires and is then fetched again. Scan results come back through
 * onActivityResult under request code 5888 and go to check_barcode, which chooses a screen or
 * dialog by the response's "type". onPause and onResume stop and restart the expiry timer and the
 * brightness boost.
 */
package com.leaf.app.iwantto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LeafIDCardActivity extends LeafActivity {
    /**
     * Pixel height left for the codes below the header and name rows.
     * availableQRCodeAreaHeightRefresh recomputes it on every successful fetch, just before the QR
     * height is derived from it.
     */
    private int availableQRCodeAreaHeight;
    /**
     * Timer task that fetches the code again once it expires. It is created on the first real
     * fetch and then reused, so it stays null until then; callers check for null before removing
     * or posting it.
     */
    private Runnable regenRunnable;
    /**
     * Wall-clock time in ms of the last successful fetch. A value of 0 means no code yet, or a
     * code marked expired, so get_barcode fetches a new one. Any non-zero value makes the next
     * fetch show the "expired" toast.
     */
    private long lastGenerateTime;
    private Tab currentTab;
    /**
     * How long a fetched code stays valid. It starts at 180000 ms (3 minutes) and is replaced on
     * each response by valid_secs * 1000, and it is also used by the next freshness check.
     */
    private int validityMs = 3 * 60 * 1000;
    /**
     * Camera index passed to the scanner as SCAN_CAMERA_ID. A value of -1 leaves the extra out, so
     * the capture screen uses its own default camera.
     */
    private int forceCamId = -1;


    private enum Tab {
        Card,
        Scanner
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-admin users get FLAG_SECURE, which keeps the card out of screenshots and off
        // non-secure displays. Admins can capture the screen.
        if (!F.isAdmin()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.layout_leaf_id_card);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.id_card);

        // setupPage is deferred until mainContent has a size, because the first tab click starts
        // get_barcode, whose layout math reads the measured heights of the header views.
        LeafUI.onSizeReady(ctx, findViewById(R.id.mainContent), new LeafUI.SizeReadyCallback() {
            @Override
            public void sizeReady(View view) {
                setupPage();
            }
        });
    }

    /**
     * Shows the profile photo in one of two views: a "pplphoto_landscape" tagged view, if the
     * layout has one and the device is in landscape, or the regular pplphoto otherwise. The hidden
     * view is recycled and set to GONE, so only one copy holds a photo at a time.
     */
    private void refreshProfilePhotoOnRotate() {
        ArrayList<View> photoField_views = UI.getViewsByTag((ViewGroup) findViewById(R.id.mainContent),
                "pplphoto_landscape");
        MyImageView photoField_landscape = null;
        if (photoField_views.size() > 0) {
            photoField_landscape = (MyImageView) photoField_views.get(0);
        }

        // Half the screen width, truncated toward zero: a width of 1081 gives 540. This value is
        // passed as the photo size for both views.
        int dpHeight = (int) (((float) LeafUI.getScreenWidth(ctx)) * 0.5);
        MyImageView photoField = (MyImageView) findViewById(R.id.pplphoto);
        if (photoField_landscape != null && LeafUI.isLandscape(ctx)) {
            photoField.recycle();
            photoField.setVisibility(View.GONE);

            photoField_landscape.setupProfilePhoto(Settings.userid, dpHeight);
            photoField_landscape.setVisibility(View.VISIBLE);
        } else {
            photoField.setupProfilePhoto(Settings.userid, dpHeight);
            photoField.setVisibility(View.VISIBLE);
            if (photoField_landscape != null) {
                photoField_landscape.recycle();
                photoField_landscape.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setupPage() {
        // In SDK mode the right-side menu and its top button are never created, so the shortcut
        // option is unavailable there.
        if (!LeafAppSDKManager.getIsSdkMode()) {
            rightmenu = new RightSideMenu(1, ctx);
            rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut),
                    R.drawable.icon_shortcut, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shortcut matches the current tab. On the card tab it adds both a dynamic
                    // shortcut and a home-screen shortcut to this activity. On the scanner tab it
                    // adds a shortcut carrying defaulttab=scanner and scannow=true, so that
                    // setupPage or onNewIntent opens the scanner at once.
                    if (currentTab == Tab.Card) {
                        Intent i = new Intent(ctx, LeafIDCardActivity.class);
                        // REORDER_TO_FRONT brings an existing instance of this activity forward
                        // instead of stacking a new one; the extras then arrive through
                        // onNewIntent.
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        F.createDynamicShortcut(ctx, i, getString(R.string.id_card), R.drawable.icon_leaf_id_card);

                        // A new Intent is built for the second shortcut instead of passing the
                        // same object to both helpers.
                        i =  new Intent(ctx, LeafIDCardActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        LeafUtility.createShortcut(ctx,i, getString(R.string.id_card), R.drawable.icon_leaf_id_card);
                    } else {
                        Intent i = new Intent(ctx, LeafIDCardActivity.class);
                        i.putExtra("defaulttab", "scanner");
                        i.putExtra("scannow", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        LeafUtility.createShortcut(ctx, i, getString(R.string.scanner), R.drawable.icon_scanner, "scanner2");
                    }

                    rightmenu.hide();
                }
            }));

            rightmenu.updateMenu();
            __setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
                public void onClick(View v) {
                    rightmenu.toggle();
                }
            });
        }

        __setupTopTextButton(3, getString(R.string.help).toUpperCase(), new View.OnClickListener() {
            public void onClick(View v) {

                LeafUI.showMessageBox(ctx, R.string.id_card, R.string.leaf_id_card_help, null);
            }
        });

        MyImageView guideImg = (MyImageView) findViewById(R.id.guideimg);
        guideImg.sampleAdd = F.api11above() ? 0 : 4;
        guideImg.setupResourcePhoto(R.drawable.scan_guide);

        findViewById(R.id.cardtab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected does nothing, so the code is not
                // fetched again and brightness is not reapplied. currentTab starts as null, so the
                // first simulated click always goes through.
                if (currentTab == Tab.Card) return;

                currentTab = Tab.Card;
                refreshTabContent();
            }
        });

        findViewById(R.id.scantab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == Tab.Scanner) return;

                currentTab = Tab.Scanner;
                refreshTabContent();
            }
        });

        findViewById(R.id.scanbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch code runs only through the permission helper's callback, after the
                // CAMERA permission is available.
                __requestPermission(Manifest.permission.CAMERA, new Runnable() {
                    @Override
                    public void run() {
                        // The id read here is the one stored by onActivityResult when the user
                        // switched cameras in the capture screen, or -1 if none was stored.
                        forceCamId = F.getDefaultSharedPreferences(ctx).getInt("scanner_last_camera_id", -1);
                        // a stored camera id must match an existing camera to be used
                        boolean validCamId = forceCamId < 0;

                        F.log("@@@ numCams=" + Camera.getNumberOfCameras());
                        Camera.CameraInfo info =
                                new Camera.CameraInfo();
                        // The loop only checks that the stored id exists and logs each camera's
                        // facing. For example, a stored id of 2 on a device with cameras 0 and 1
                        // never matches, so forceCamId falls back to -1. Any negative id counts as
                        // valid from the start.
                        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                            Camera.getCameraInfo(i, info);

                            F.log("cameraInfo facing " + info.facing + ". id = " + i);
                            if (i == forceCamId) validCamId = true;
                        }

                        if (!validCamId){
                            forceCamId = -1;
                        }

                        Intent intent = new Intent(ctx, CaptureActivity.class);
                        // RESULT_DISPLAY_DURATION_MS of 0 makes the capture screen return without
                        // lingering on the result. SCAN_FORMATS limits decoding to the listed 1D
                        // and 2D symbologies.
                        intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
                        intent.putExtra("SCAN_FORMATS",
                                "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
                        if (forceCamId >= 0)
                            intent.putExtra("SCAN_CAMERA_ID", forceCamId);
                        intent.putExtra("ALLOW_SWITCH_CAMERA", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setAction("com.google.zxing.client.android.SCAN");
                        // The request code 5888 must match the check in onActivityResult, or the
                        // scan result is never handled.
                        startActivityForResult(intent, 5888);
                    }
                },0,true);
            }
        });

        refreshProfilePhotoOnRotate();
        ((TextView) findViewById(R.id.idCardNameTV)).setText(Settings.name);
        ((TextView) findViewById(R.id.idCardEmailTV)).setText(Settings.email);

        // Only the first view tagged "rounded" is styled. It gets a solid background with
        // radius-30 corners in its current background color. setBackground needs API 16, so older
        // devices use setBackgroundDrawable.
        ArrayList<View> rounded = UI.getViewsByTag((ViewGroup) findViewById(R.id.mainContent), "rounded");
        if (rounded.size() > 0) {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(30);

            gd.setColor(UI.getBackgroundColor(rounded.get(0))); // Changes this drawable to use a single color instead of a gradient
            if(Build.VERSION.SDK_INT >= 16){
                rounded.get(0).setBackground(gd);
            }else{
                rounded.get(0).setBackgroundDrawable(gd);
            }
        }

        ArrayList<View> rounded_bottom = UI.getViewsByTag((ViewGroup) findViewById(R.id.mainContent),
                "roundedBottom");
        if (rounded_bottom.size() > 0) {
            GradientDrawable gd = new GradientDrawable();
            // The radii array holds x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so only the two bottom corners are rounded, at 30.
            gd.setCornerRadii(new float[] { 0, 0, 0, 0, 30, 30, 30, 30});

            gd.setColor(UI.getBackgroundColor(rounded_bottom.get(0))); // Changes this drawable to use a single color instead of a gradient
            if(Build.VERSION.SDK_INT >= 16){
                rounded_bottom.get(0).setBackground(gd);
            }else{
                rounded_bottom.get(0).setBackgroundDrawable(gd);
            }
        }

        // The first tab is chosen by calling performClick, so the same listeners set currentTab
        // and refresh the content. Any value other than "scanner" falls back to the card tab.
        // scannow then also opens the camera.
        String deftab = getIntent().getStringExtra("defaulttab");
        if (deftab != null && deftab.length() > 0) {
            if (deftab.equals("scanner")) {
                findViewById(R.id.scantab).performClick();
                boolean scannow = getIntent().getBooleanExtra("scannow", false);
                if (scannow) findViewById(R.id.scanbtn).performClick();
            } else {
                // unhandled
                findViewById(R.id.cardtab).performClick();
            }
        } else {
            findViewById(R.id.cardtab).performClick();
        }

        // A setting of 2 hides the tab strip, leaving the user on whichever tab was selected
        // above.
        if (Settings.iwantto_show_scanner == 2) {
            __hide(R.id.tabs);
        }
    }

    /**
     * Switches the visible content and tab highlight to match currentTab. The card tab also starts
     * or reuses a code and, if the preference allows (default true), raises brightness. The
     * scanner tab cancels the expiry timer and restores brightness.
     */
    private void refreshTabContent() {
        if (currentTab == Tab.Card) {
            findViewById(R.id.cardcontent).setVisibility(View.VISIBLE);
            findViewById(R.id.scancontent).setVisibility(View.GONE);
            UI.setTabSelected(ctx, R.id.cardtab, true);
            UI.setTabSelected(ctx, R.id.scantab, false);

            get_barcode();

            if (F.getDefaultSharedPreferences(ctx).getBoolean("show_qrcode_auto_full_brightness", true)) {
                fullBrightness();
            }
        } else {
            findViewById(R.id.cardcontent).setVisibility(View.GONE);
            findViewById(R.id.scancontent).setVisibility(View.VISIBLE);
            UI.setTabSelected(ctx, R.id.cardtab, false);
            UI.setTabSelected(ctx, R.id.scantab, true);

            handler.removeCallbacks(regenRunnable);
            restoreBrightness();
        }
    }

    /**
     * If the current code is still valid, this only re-arms the timer for the time left. For
     * example, with validityMs 180000 and a code made 60000 ms ago, the timer is reposted for
     * 120000 ms. Otherwise it shows the spinner and posts a new request. The first call always
     * fetches, since lastGenerateTime is 0.
     */
    private void get_barcode() {
        if (System.currentTimeMillis() - lastGenerateTime < validityMs) {
            if (regenRunnable != null) {
                handler.removeCallbacks(regenRunnable);
                handler.postDelayed(regenRunnable, validityMs - (System.currentTimeMillis() - lastGenerateTime));
            }
            return;
        }

        findViewById(R.id.retrybtn).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.barcodeimg).setVisibility(View.GONE);
        findViewById(R.id.qrcodeimg).setVisibility(View.GONE);


        // Any pending timer is removed before a new request, so at most one regeneration is
        // queued.
        if (regenRunnable != null) {
            handler.removeCallbacks(regenRunnable);
        } else {
            regenRunnable = new Runnable() {
                @Override
                public void run() {
                    // If the timer fires while the window is not active, the code is only marked
                    // expired by zeroing lastGenerateTime. The next get_barcode call, for example
                    // from onResume, then fetches a fresh one.
                    if (!windowActive) {
                        F.log("need regen but window nt active");
                        lastGenerateTime = 0;
                    } else {
                        get_barcode();
                    }
                }
            };
        }

        // The toast shows only when a previous fetch succeeded. A first fetch, or a retry after a
        // failed first fetch, still has lastGenerateTime at 0.
        if (lastGenerateTime > 0) {
            LeafUtility.toast(ctx, R.string.leaf_id_card_expired_regenerating);
        }

        // The group id and screen size are joined into the form body as they are, without URL
        // encoding.
        String params = "action=get&current_id_group=" + Settings.lastgroupid + "&screen_width=" +
                UI.getScreenWidth(ctx) + "&screen_height=" + UI.getScreenHeight(ctx);
        API.postAsync(ctx, "iwantto/barcode.php", params, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if (ctx == null) return;
                findViewById(R.id.loading).setVisibility(View.GONE);
                if (response.ok()) {
                    // The time is stamped when the response arrives, not when the request was
                    // sent, so the validity window starts at display time.
                    lastGenerateTime = System.currentTimeMillis();
                    try {
                        // A missing valid_secs makes getInt throw, which skips the rest of this
                        // block into the catch. A value of 0 falls back to 3 minutes. For example,
                        // 120 gives 120000 ms.
                        validityMs = response.obj.getInt("valid_secs") * 1000;
                        if (validityMs == 0) {
                            validityMs = 3 * 60 * 1000;
                        }
                        handler.postDelayed(regenRunnable, validityMs);

                        TextView extraTextTV = (TextView) findViewById(R.id.extraTextTV);
                        String extraText = response.obj.optString("extra_text").trim();
                        if (extraText.length() > 0) {
                            // The extra text size is in sp and defaults to 20 when the server
                            // omits it.
                            int fontSize = response.obj.optInt("extra_text_font_size_android", 20);
                            extraTextTV.setVisibility(View.VISIBLE);
                            extraTextTV.setText(extraText);
                            extraTextTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                        } else {
                            extraTextTV.setVisibility(View.GONE);
                        }

                        availableQRCodeAreaHeightRefresh();

                        // "barcode" is required, and getString throws if it is absent. The QR
                        // content falls back to the barcode string, and both height multipliers
                        // default to 1.
                        String barcodeStr = F.sslDismiss(response.obj.getString("barcode"));
                        double barcodeHeightMult = response.obj.optDouble("barcode_height_multiplier", 1);
                        String qrcodeStr = response.obj.optString("qrcode", barcodeStr);
                        double qrcodeHeightMult = response.obj.optDouble("qrcode_height_multiplier", 1);

                        // Q is the default error-correction level. Any value other than Q, M, H or
                        // L keeps Q.
                        ErrorCorrectionLevel qrContLevel = ErrorCorrectionLevel.Q;
                        String str_in_server = response.obj.optString("qrcode_error_correction", "Q");
                        if (str_in_server.equals("Q")) qrContLevel = ErrorCorrectionLevel.Q;
                        else if (str_in_server.equals("M")) qrContLevel = ErrorCorrectionLevel.M;
                        else if (str_in_server.equals("H")) qrContLevel = ErrorCorrectionLevel.H;
                        else if (str_in_server.equals("L")) qrContLevel = ErrorCorrectionLevel.L;

                        // With both codes, the barcode is 70 dp times its multiplier, and the QR
                        // code takes 80% of the remaining area times its multiplier. For example,
                        // with an available height of 1200 px, a density of 3 (barcode 210 px) and
                        // multipliers of 1, the QR height is (1200 - 210) * 0.8 = 792 px.
                        if (response.obj.optString("type").equals("barcode_and_qrcode")){
                            ImageView barcodeImg = (ImageView) findViewById(R.id.barcodeimg);
                            ViewGroup.LayoutParams barcodeLp = barcodeImg.getLayoutParams();

                            int barcode_default_height = UI.convertDpToPx(ctx, 70);
                            barcodeLp.height = (int)(barcode_default_height * barcodeHeightMult);
                            int barcode_real_height = barcodeLp.height;
                            barcodeImg.setLayoutParams(barcodeLp);
                            UI.generateBarcodeCode128(ctx, barcodeStr, barcodeImg);

                            ImageView qrcodeImg = (ImageView) findViewById(R.id.qrcodeimg);
                            ViewGroup.LayoutParams qrCodeLp = qrcodeImg.getLayoutParams();
                            qrCodeLp.height = (int)((availableQRCodeAreaHeight - barcode_real_height )
                                    * 0.8 * qrcodeHeightMult);
                            qrcodeImg.setLayoutParams(qrCodeLp);
                            UI.generateQRCode(ctx, qrcodeStr, qrcodeImg, qrContLevel);
                        }else if(response.obj.optString("type").equals("qrcode")){
                            __hide(R.id.barcodeimg);

                            ImageView qrcodeImg = (ImageView) findViewById(R.id.qrcodeimg);
                            ViewGroup.LayoutParams qrCodeLp = qrcodeImg.getLayoutParams();
                            qrCodeLp.height = (int)((availableQRCodeAreaHeight)
                                    * 0.7 * qrcodeHeightMult);
                            qrcodeImg.setLayoutParams(qrCodeLp);
                            UI.generateQRCode(ctx, qrcodeStr, qrcodeImg, qrContLevel);
                        }else{
                            __hide(R.id.qrcodeimg);

                            ImageView barcodeImg = (ImageView) findViewById(R.id.barcodeimg);
                            ViewGroup.LayoutParams barcodeLp = barcodeImg.getLayoutParams();
                            int barcode_default_height = UI.convertDpToPx(ctx, 90);
                            barcodeLp.height = (int)(barcode_default_height * barcodeHeightMult);
                            barcodeImg.setLayoutParams(barcodeLp);
                            UI.generateBarcodeCode128(ctx, barcodeStr, barcodeImg);
                        }

                        // Screenshot detection starts only after a code is drawn. A detected
                        // screenshot reaches onScreenshotDetected.
                        startScreenshotDetector();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure the retry button is shown. lastGenerateTime is left as it was, so
                    // a retry fetches again only if there was no code yet or the old one has
                    // expired.
                    response.toastError(ctx);
                    findViewById(R.id.retrybtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.retrybtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            get_barcode();
                        }
                    });
                }
            }
        });
    }

    private void availableQRCodeAreaHeightRefresh(){
        // Space left for the codes: screen height minus the header row, minus the name/email row,
        // minus 100 dp. For example, 2000 - 300 - 200 - 300 (100 dp at density 3) = 1200 px.
        availableQRCodeAreaHeight = UI.getScreenHeight(ctx) - findViewById(R.id.appLogoUserPhotoRL).
                getHeight() - findViewById(R.id.nameAndEmailRL).getHeight() -
                UI.convertDpToPx(ctx, 100); //last term for paddings etc
        F.log("availableQRCodeAreaHeight=" + availableQRCodeAreaHeight);
    }

    /**
     * The card closes first and the server is then told a screenshot was taken. The reply is read
     * only while the activity still has a context and is not finished.
     */
    @Override
    protected void onScreenshotDetected() {
        finish();

        API.postAsync(ctx, "iwantto/barcode.php", "screenshot_detected=1", new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if (ctx == null || finished) return;
                response.ok();
            }
        });
    }

    /**
     * Sends the URL-encoded scan text as action=check and acts on the returned "type". A missing
     * "type" throws and is caught, so nothing is shown.
     */
    private void check_barcode(String str) {
        __showLoadingIndicator(false);
        String params = "action=check&string=" + F.urlEncode(str);
        API.postAsync(ctx, "iwantto/barcode.php", params, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if (ctx == null) return;
                __hideLoadingIndicator();
                if (response.ok()) {
                    try {
                        final JSONObject json = response.obj;
                        String type = json.getString("type");

                        if (type.equals("user")) {
                            // For a user, the JSON is cached locally before the options popup
                            // opens for that userid.
                            DB.saveUserJSONObject(ctx, json);
                            int userid = json.getInt("userid");
                            UI.showUserOptionsPopup(ctx, userid, 0, null, false, true);
                        } else if (type.equals("visitor_reached")) {
                            // The optional visitor time is converted and placed on its own line
                            // above the verified message.
                            String datetime = json.optString("datetime");
                            if (datetime.length() > 0)
                                datetime = F.convertToSmartDateTime(ctx, datetime, false, false) + "\n";
                            UI.showMessageBox(ctx, getString(R.string.success),
                                    datetime + getString(R.string.verified_visitor),
                                    null);
                        } else if (type.equals("leaf_store")) {
                            // Store codes are followed only when stores are enabled, and only for
                            // a positive storeid. Otherwise the response's error is shown as a
                            // toast.
                            if(Settings.enable_stores == 1){
                                int store_id = json.optInt("storeid");
                                int product_id = json.optInt("productid");
                                if(store_id > 0){
                                    F.openViewStoreActivity(ctx, store_id, product_id, false);
                                }else{

                                    response.toastError(ctx);
                                }
                            } else {
                                // unhandled type.
                                UI.unsupportedTypePromptUpdate(ctx, null);
                            }
                        } else if (type.equals("gpcoupon")) {
                            F.openVerifyCouponActivity(ctx, json.toString());
                        } else if (type.equals("mygpcoupon")) {
                            // A "mygpcoupon" is relabelled "gpcoupon" in the JSON before it goes
                            // to the view screen. A plain "gpcoupon" goes to the verify screen
                            // unchanged.
                            json.put("type", "gpcoupon");
                            F.openViewCouponActivity(ctx, json.toString());
                        } else if (type.equals("message")) {
                            // The title defaults to the app name. When both the prompt title and
                            // the return URL are non-empty, a text prompt is shown, with the
                            // prompt title added after a blank line below any message. Otherwise
                            // only a non-empty message is shown, and an empty one shows nothing.
                            String title = json.optString("title", getString(R.string.app_name));
                            final String message = json.optString("message");

                            final String prompt_title = json.optString("prompt_text_title");
                            final String prompt_text_return_url = json.optString("prompt_text_return_url");

                            if (prompt_title.length() > 0 && prompt_text_return_url.length() > 0) {
                                String prompt_message = message;
                                if (prompt_message.length() > 0) {
                                    prompt_message += "\n\n" + prompt_title;
                                } else {
                                    prompt_message = prompt_title;
                                }
                                UI.showPromptText(ctx, title, prompt_message, "", getString(R.string.send), getString(R.string.cancel),
                                        new LeafUI.PromptInputTextCallback() {
                                            @Override
                                            public void getText(String text) {
                                                // Cancelled or empty input sends nothing.
                                                if (text != null && text.length() != 0) {
                                                    // Every "%s" in the return URL is replaced with the
                                                    // encoded reply, and the result is posted with an
                                                    // empty body.
                                                    String url = prompt_text_return_url.replace("%s",
                                                            F.urlEncode(text));
                                                    API.postAsync(ctx, url, "",
                                                            new API.APIResponseHandler() {
                                                                @Override
                                                                public void processResponse(API.APIResponse response) {
                                                                    if (response != null) {
                                                                        F.log(prompt_text_return_url +
                                                                                " ; response=" + response.rawData);
                                                                        if (response.ok()) {
                                                                            F.toast(ctx, R.string.saved);
                                                                        } else {
                                                                            response.toastError(ctx);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        }, null);
                            } else {
                                if (message.length() > 0) {
                                    UI.showMessageBox(ctx, title, message, null);
                                }
                            }
                        } else {
                            // unhandled type.
                            UI.unsupportedTypePromptUpdate(ctx, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed check shows its error in a popup, where a failed code fetch uses a
                    // toast.
                    response.popupError(ctx);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner's request code is handled. RESULT_OK with a non-empty SCAN_RESULT goes
        // to check_barcode. Result code 99, with a camera_id extra, means the user asked to switch
        // cameras.
        if (requestCode == 5888) {
            if (resultCode == Activity.RESULT_OK) {
                String str = data.getStringExtra("SCAN_RESULT");
                if (str != null && str.length() > 0) {
                    F.log("barcode contents=" + str);
                    check_barcode(str);
                }
            } else if (resultCode == 99) {
                final int cameraId = data.getIntExtra("camera_id", -1);
                if (cameraId >= 0) {
                    F.log("back with SWITCH_CAMERA CODE , camera_id = " + cameraId);
                    F.toast(ctx, R.string.pleasewait);
                    // After 800 ms the chosen camera id is stored and the scan button is clicked
                    // again. Its callback rereads that stored id, checks it against the device's
                    // cameras and relaunches the capture screen on it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // remember the chosen camera, then reopen the scanner with it
                            F.getDefaultSharedPreferences(ctx).edit().putInt("scanner_last_camera_id", cameraId).apply();
                            forceCamId = cameraId;
                            findViewById(R.id.scanbtn).performClick();
                        }
                    }, 800);
                }
            }
        }
    }

    /**
     * Leaving the screen restores brightness and cancels the expiry timer, so no fetch runs while
     * paused. onResume re-arms or refetches through get_barcode.
     */
    @Override
    public void onPause() {
        super.onPause();
        restoreBrightness();
        if (regenRunnable != null) handler.removeCallbacks(regenRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume is skipped, leaving the initial fetch to the tab click in setupPage.
        // Later resumes on the card tab reuse the code or fetch a new one, and reapply brightness
        // if the preference allows.
        if (resumeCount > 1) {
            if (currentTab == Tab.Card) {
                get_barcode();
                if (F.getDefaultSharedPreferences(ctx).getBoolean("show_qrcode_auto_full_brightness", true)) {
                    fullBrightness();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The base behaviors run first; when they return false, the back press is consumed and the
        // activity stays open.
        if (!__onBackPressedBehaviors()) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only "scannow" is honoured for a reused instance; "defaulttab" is not read here, so the
        // scanner opens without switching tabs.
        boolean scannow = intent.getBooleanExtra("scannow", false);
        if (scannow) findViewById(R.id.scanbtn).performClick();
    }
}
