package com.leaf.common.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base activity of the library. It tracks its own state (resumeCount, windowActive, finished) and
 * offers the "__" helpers: view shortcuts, a loading overlay and a retry button over the content,
 * list placeholders, runtime permissions and photo pickers.
 * Camera results come back with request code 1888 and gallery results with 2888.
 */
public class MyActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA_PHOTO = 1888;
    private static final int REQUEST_GALLERY_PHOTO = 2888;
    private static final int REQUEST_PERMISSION = 3888;
    private static final String TAG_NONE = "none_at_the_moment", TAG_LOADMORE = "loadmore";

    protected MyActivity ctx;
    /**
     * Left null here; subclasses that post work create it.
     */
    public Handler handler;
    /**
     * Raised in onResume, so it is 1 during the first resume.
     */
    public int resumeCount = 0;
    /**
     * True from finish() or onDestroy on. Background callbacks check it before touching views.
     */
    public boolean finished = false;
    /**
     * True between onResume and onPause.
     */
    public boolean windowActive = false;

    private View loadingView, centerButton;
    private int loadingShowCount = 0;
    private Runnable permissionGranted, permissionDenied;
    private String permissionSettingsMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
        windowActive = true;
    }

    @Override
    protected void onPause() {
        windowActive = false;
        super.onPause();
    }

    @Override
    public void finish() {
        finished = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        finished = true;
        super.onDestroy();
    }

    /**
     * Called by the notification manager with a command name and its data. Does nothing here.
     */
    public void onNotified(String command, JSONObject info) {

    }

    public void __show(int id) {
        __show(getWindow().getDecorView(), id);
    }

    public void __show(View parent, int id) {
        View v = parent.findViewById(id);
        if (v != null) v.setVisibility(View.VISIBLE);
    }

    public void __hide(int id) {
        __hide(getWindow().getDecorView(), id);
    }

    public void __hide(View parent, int id) {
        View v = parent.findViewById(id);
        if (v != null) v.setVisibility(View.GONE);
    }

    public void __setText(int id, int stringId) {
        __setText(id, getString(stringId));
    }

    public void __setText(int id, String text) {
        __setText(getWindow().getDecorView(), id, text);
    }

    public void __setText(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    public String __getText(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    private ViewGroup contentRoot() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    private void addOverContent(View v) {
        if (v.getParent() == null) {
            contentRoot().addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        v.bringToFront();
        v.setVisibility(View.VISIBLE);
    }

    public void __showLoadingIndicator(boolean allowTouch) {
        __showLoadingIndicator(allowTouch, 0, null);
    }

    /**
     * Shows a spinner over the content. With allowTouch false the screen is dimmed and touches
     * stop at the overlay. A timeoutMs above 0 hides it again after that time and runs onTimeout,
     * unless it was hidden or shown anew in between.
     */
    public void __showLoadingIndicator(final boolean allowTouch, final int timeoutMs, final Runnable onTimeout) {
        if (Looper.myLooper() != Looper.getMainLooper()) {  // screens also call it from their worker threads
            runOnUiThread(new Runnable() { public void run() { __showLoadingIndicator(allowTouch, timeoutMs, onTimeout); } });
            return;
        }
        __hideCenterButton();
        if (loadingView == null) {
            FrameLayout fl = new FrameLayout(this);
            fl.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingView = fl;
        }
        loadingView.setClickable(!allowTouch);
        loadingView.setBackgroundColor(allowTouch ? Color.TRANSPARENT : 0x66000000);
        addOverContent(loadingView);
        final int showCount = ++loadingShowCount;
        if (timeoutMs > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finished || showCount != loadingShowCount || loadingView.getVisibility() != View.VISIBLE) return;
                    __hideLoadingIndicator();
                    if (onTimeout != null) onTimeout.run();
                }
            }, timeoutMs);
        }
    }

    public void __hideLoadingIndicator() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() { public void run() { __hideLoadingIndicator(); } });
            return;
        }
        loadingShowCount++;
        if (loadingView != null) loadingView.setVisibility(View.GONE);
    }

    /**
     * Replaces the loading spinner with a button in the middle of the screen. A tap hides the
     * button and runs retry.
     */
    public void __showCenterButton(final Runnable retry) {
        __hideLoadingIndicator();
        if (centerButton == null) {
            FrameLayout fl = new FrameLayout(this);
            Button btn = new Button(this);
            btn.setText(R.string.failedtoconnect);
            fl.addView(btn, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            centerButton = fl;
        }
        ((FrameLayout) centerButton).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                __hideCenterButton();
                if (retry != null) retry.run();
            }
        });
        addOverContent(centerButton);
    }

    public void __hideCenterButton() {
        if (centerButton != null) centerButton.setVisibility(View.GONE);
    }

    private TextView newTextView(String text, int color, int textSizeSp, int gravity) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(textSizeSp);
        tv.setGravity(gravity);
        int p = LeafUI.convertDpToPx(this, 12);
        tv.setPadding(p, p, p, p);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    private <T extends View> T addTo(ViewGroup parent, T v) {
        if (parent != null) parent.addView(v);
        return v;
    }

    /**
     * With a null parent the view is returned without being added anywhere.
     */
    public View __addNoneAtTheMomentTextView(ViewGroup parent) {
        TextView tv = newTextView(getString(R.string.none_at_the_moment), Color.GRAY, 15, Gravity.CENTER);
        tv.setTag(TAG_NONE);
        return addTo(parent, tv);
    }

    public void __removeNoneAtTheMomentTextView(ViewGroup parent) {
        __removeViewByTag(parent, TAG_NONE);
    }

    /**
     * A spinner row at the end of a list while its next page loads.
     */
    public void __addLoadMoreTextView(ViewGroup parent) {
        FrameLayout fl = new FrameLayout(this);
        fl.setTag(TAG_LOADMORE);
        fl.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parent.addView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LeafUI.convertDpToPx(this, 56)));
    }

    public void __removeLoadMoreTextView(ViewGroup parent) {
        __removeViewByTag(parent, TAG_LOADMORE);
    }

    public TextView __addCenterTextView(ViewGroup parent, int stringId) {
        return __addCenterTextView(parent, getString(stringId), null, false);
    }

    public TextView __addCenterTextView(ViewGroup parent, String text) {
        return __addCenterTextView(parent, text, null, false);
    }

    public TextView __addCenterTextView(ViewGroup parent, int stringId, String tag, boolean replaceSameTag) {
        return __addCenterTextView(parent, getString(stringId), tag, replaceSameTag);
    }

    /**
     * A centred line of text on a light background. With replaceSameTag an earlier view in parent
     * with the same tag is removed first, so repeated calls keep one.
     */
    public TextView __addCenterTextView(ViewGroup parent, String text, String tag, boolean replaceSameTag) {
        if (replaceSameTag && parent != null && tag != null) __removeViewByTag(parent, tag);
        TextView tv = newTextView(text, Color.DKGRAY, 14, Gravity.CENTER);
        tv.setBackgroundColor(0xFFF2F2F2);
        tv.setTag(tag);
        return addTo(parent, tv);
    }

    public View __addDarkGrayTitleTextView(ViewGroup parent, int stringId) {
        return __addDarkGrayTitleTextView(parent, getString(stringId), null);
    }

    public View __addDarkGrayTitleTextView(ViewGroup parent, String title) {
        return __addDarkGrayTitleTextView(parent, title, null);
    }

    /**
     * A bold section title; a non-empty desc follows on a smaller line below it.
     */
    public View __addDarkGrayTitleTextView(ViewGroup parent, String title, String desc) {
        return addTo(parent, titleTextView(title, desc, 0xFF444444));
    }

    public View __addLightGrayTitleTextView(ViewGroup parent, String title) {
        return addTo(parent, titleTextView(title, null, 0xFF999999));
    }

    private TextView titleTextView(String title, String desc, int color) {
        boolean hasDesc = desc != null && desc.length() > 0;
        TextView tv = newTextView(hasDesc ? title + "\n" + desc : title, color, 16, Gravity.START);
        LeafUI.textviewMakeBold(tv, title);
        if (hasDesc) LeafUI.textviewSetRelativeSize(tv, desc, 0.8f);
        return tv;
    }

    public void __addDarkGrayTextView(ViewGroup parent, int stringId) {
        addTo(parent, newTextView(getString(stringId), 0xFF444444, 14, Gravity.START));
    }

    public void __removeViewByTag(ViewGroup parent, String tag) {
        LeafUI.removeViewsByTag(parent, tag);
    }

    public void __setFullScreen(boolean fullScreen) {
        if (fullScreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Always queues r on the main thread, even when called from it, so the caller goes on first.
     */
    public void __runOnUiThreadNoBlocking(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void __requestPermission(String permission, Runnable granted, int rationaleStringId, boolean settingsIfDenied) {
        __requestPermission(permission, granted, null, rationaleStringId, settingsIfDenied);
    }

    public void __requestPermission(String permission, Runnable granted, Runnable denied, int rationaleStringId, boolean settingsIfDenied) {
        __requestPermission(permission, granted, denied, rationaleStringId > 0 ? getString(rationaleStringId) : "",
                settingsIfDenied ? getString(R.string.settings_press_permission) : "");
    }

    /**
     * Runs granted at once if the permission is held. Otherwise the system asks, after a message
     * box with rationale when it is not empty. On refusal denied runs, except when the refusal is
     * final and settingsMessage is not empty: then a message box with it leads to the app's
     * system settings page.
     */
    public void __requestPermission(final String permission, Runnable granted, Runnable denied, String rationale, String settingsMessage) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            if (granted != null) granted.run();
            return;
        }
        permissionGranted = granted;
        permissionDenied = denied;
        permissionSettingsMessage = settingsMessage;
        if (rationale != null && rationale.length() > 0) {
            LeafUI.showMessageBox(this, "", rationale, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MyActivity.this, new String[]{permission}, REQUEST_PERMISSION);
                }
            }, false);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) return;
        Runnable granted = permissionGranted, denied = permissionDenied;
        permissionGranted = null;
        permissionDenied = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (granted != null) granted.run();
        } else if (permissions.length > 0 && permissionSettingsMessage != null && permissionSettingsMessage.length() > 0
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            LeafUI.showMessageBox(this, "", permissionSettingsMessage, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    LeafUtility.goToAndroidSettingsCurrentAppPermission(MyActivity.this);
                }
            });
        } else if (denied != null) {
            denied.run();
        }
    }

    public void __getCameraPhoto(File target) {
        __getCameraPhoto(target, null);
    }

    /**
     * Opens the camera app to save a photo into target, through the "<package>.fileprovider"
     * FileProvider. beforeLaunch runs just before the camera opens. The result arrives in
     * onActivityResult with request code 1888.
     */
    public void __getCameraPhoto(final File target, final Runnable beforeLaunch) {
        __requestPermission(Manifest.permission.CAMERA, new Runnable() {
            @Override
            public void run() {
                try {
                    if (target.getParentFile() != null) target.getParentFile().mkdirs();
                    Uri uri = FileProvider.getUriForFile(MyActivity.this, getPackageName() + ".fileprovider", target);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (beforeLaunch != null) beforeLaunch.run();
                    startActivityForResult(intent, REQUEST_CAMERA_PHOTO);
                } catch (Exception e) {
                    e.printStackTrace();
                    LeafUtility.toast(MyActivity.this, R.string.error);
                }
            }
        }, 0, true);
    }

    /**
     * Lets the user pick an image. The result arrives with request code 2888; pass its data to
     * copyActivityResultGalleryContentToTempFile.
     */
    public void __getGalleryPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_GALLERY_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
            LeafUtility.toast(this, R.string.error);
        }
    }

    /**
     * Copies the picked content into target, replacing it. On failure target is left missing.
     */
    public void copyActivityResultGalleryContentToTempFile(Intent data, File target) {
        if (target.exists()) target.delete();
        if (data == null || data.getData() == null) return;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            in = getContentResolver().openInputStream(data.getData());
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            LeafUtility.closeQuietly(in);
            LeafUtility.closeQuietly(out);
            target.delete();
        }
    }
}
