/*
 * Plays one CCTV camera full screen in landscape, from the JSON passed in the "json" extra. The
 * activity finishes when that extra is missing or does not parse into a camera source. The view
 * starts playing in setupPage, stops in onPause and restarts on later resumes. It is destroyed in
 * onDestroy.
 */
package com.leaf.app.cctv;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.cctv.object.CameraSource;
import com.leaf.cctv.view.CctvView;

import org.json.JSONObject;

public class ViewCCTVActivity extends LeafActivity
{
    private CameraSource cctvCameraSource;
    private CctvView cctvView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        __goFullScreen();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        String cctvJSON = getIntent().getStringExtra("json");
        if (cctvJSON == null)
        {
            finish();
            return;
        }

        // A parse error is only logged, which leaves the camera source null and closes the screen
        // on the next check.
        try { cctvCameraSource = CameraSource.fromJsonObject(ctx, new JSONObject(cctvJSON)); } catch (Exception e) { e.printStackTrace(); }
        if (cctvCameraSource == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.layout_viewcctv_fullscreen);
        cctvView = (CctvView) findViewById(R.id.cctvView);
        cctvView.initFromCameraSource(ctx, cctvCameraSource);
        // If the view cannot play this camera type, the update prompt appears, and the activity
        // closes afterwards.
        cctvView.promptIfUnsupported(new Runnable() {
            @Override
            public void run()
            {
                UI.unsupportedTypePromptUpdate(ctx, new Runnable() {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                });
            }
        });

        __delaySetupPage();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts only on resumes after the first, since the first playback start comes from
        // setupPage.
        if (resumeCount > 1)
        {
            cctvView.start();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        cctvView.stop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The view is null when the activity finished before the layout was set.
        if (cctvView != null) cctvView.destroy();
    }

    @Override
    protected void setupPage()
    {
        cctvView.start();
    }
}
