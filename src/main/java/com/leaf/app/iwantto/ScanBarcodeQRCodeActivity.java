/*
 * Opens a full-screen camera preview with QR decoding and returns the first decoded text to the
 * caller as the "SCAN_RESULT" extra with RESULT_OK, then closes. The camera runs only while the
 * screen is resumed and is released on destroy.
 */
package com.leaf.app.iwantto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.appsdk.R;
import com.leaf.cctv.view.CctvView;
import com.otaliastudios.cameraview.controls.Grid;

public class ScanBarcodeQRCodeActivity extends LeafActivity {

    private CctvView cctvView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scan_barcode_qrcode);

        cctvView = findViewById(R.id.cctvView);
        cctvView.qrCodeDecodingEnabled = true;
        cctvView.initManually(ctx, "webcam.0");
        cctvView.cameraView.setGrid(Grid.OFF);
        // The camera preview is stretched to fill its parent.
        cctvView.cameraView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        cctvView.cameraQRCodeDetectedCallback = new CctvView.MyCameraQRCodeDetectedCallback() {
            @Override
            public void onDetectedQRCode(String qrLabel) {
                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", qrLabel);
                setResult(Activity.RESULT_OK, intent);
                // finishActivity affects only an activity this one started with request code 5888;
                // finish() is what closes this screen.
                finishActivity(5888);
                finish();
            }
        };

    }

    /**
     * The layout is fully built in onCreate, so there is nothing more to set up here.
     */
    @Override
    protected void setupPage() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        cctvView.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cctvView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cctvView.stop();
        cctvView.destroy();
    }
}
