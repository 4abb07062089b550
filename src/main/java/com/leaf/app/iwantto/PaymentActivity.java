/*
 * Shows a payment page in the in-app browser and ends it when navigation reaches a success or
 * cancel page. Callers pass follow-up actions through static runnables. The back key needs two
 * presses within three seconds to leave.
 */
package com.leaf.app.iwantto;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.leaf.app.WebBrowserActivity;
import com.leaf.appsdk.R;

public class PaymentActivity extends WebBrowserActivity {

    /**
     * Each runnable is static, so it is shared by every instance and runs at most once before
     * being cleared. closeRunnable runs on any exit, including success.
     */
    public static Runnable successRunnable, closeRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected boolean myShouldOverrideUrlLoading(WebView webView, String url) {
        // Success runs successRunnable after finish(); cancel only finishes. Returning true stops
        // the WebView from loading either page.
        if (url.contains("/payment-success.php")) {
            finish();
            if (successRunnable != null) successRunnable.run();
            successRunnable = null;
            return true;
        } else if (url.contains("/payment-cancel.php")) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (closeRunnable != null) closeRunnable.run();
        closeRunnable = null;
    }


    private int backPressedCount = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Key-down events are consumed without counting, so each physical press counts once on
            // release.
            if (event.getAction() != KeyEvent.ACTION_UP) return true;

            backPressedCount++;
            // The first press shows a hint and resets the count after 3000 ms. A second press
            // within that time finishes; one after four seconds just shows the hint again.
            if (backPressedCount == 1) {
                Toast.makeText(ctx, R.string.press_back_once_more_exit, Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedCount = 0;
                    }
                }, 3000);
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
