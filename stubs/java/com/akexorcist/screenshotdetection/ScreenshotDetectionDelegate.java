// Stand-in for ScreenshotDetection (com.akexorcist.screenshotdetection, not served): watches the
// media store for new images whose path names a screenshot and reports each one; without the
// permission to read images it reports that a screenshot may have been taken.
package com.akexorcist.screenshotdetection;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

public class ScreenshotDetectionDelegate {
    public interface ScreenshotDetectionListener {
        void onScreenCaptured(String path);

        void onScreenCapturedWithDeniedPermission();
    }

    private final Activity activity;
    private final ScreenshotDetectionListener listener;
    private String lastPath;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null || !uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) return;
            String perm = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                listener.onScreenCapturedWithDeniedPermission();
                return;
            }
            String path = null;
            try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst()) path = c.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (path == null || path.equals(lastPath) || !path.toLowerCase(Locale.US).contains("screenshot")) return;
            lastPath = path;
            listener.onScreenCaptured(path);
        }
    };

    public ScreenshotDetectionDelegate(Activity activity, ScreenshotDetectionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startScreenshotDetection() {
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stopScreenshotDetection() {
        activity.getContentResolver().unregisterContentObserver(observer);
    }
}
