/*
 * Helpers with no static state, called directly by views and activities. Image loading is the main
 * chain. decodeSampledBitmapFromUrlSaveLocal chooses a disk copy or an in-memory download, and
 * readUrl fetches the bytes. Each decoder first reads only the image bounds, lets
 * calculateInSampleSize pick a sampling step, and then decodes the pixels. The dialog helpers
 * build and show AlertDialogs at once. The text styling helpers all go through textviewSetSpan,
 * which wraps the current text so spans already on it survive.
 */
package com.leaf.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.leaf.common.object.Base64;
import com.leaf.common.view.MyActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static UI helpers: sizes, bitmap decoding, dialogs, pickers and text styling.
 */
public class LeafUI {

    /**
     * Receives the view once it has a width; see onSizeReady.
     */
    public interface SizeReadyCallback {
        void sizeReady(View view);
    }

    public interface PromptInputTextCallback {
        void getText(String text);
    }

    /**
     * Worked example: 16dp at density 2.625 is 42px after rounding.
     */
    public static int convertDpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Unlike dp, sp also follows the user's font scale.
     */
    public static int convertSpToPx(Context ctx, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A smallest width of 600dp or more counts as a tablet.
     */
    public static boolean isTablet(Context ctx) {
        // smallestScreenWidthDp does not change with rotation, so a device gets the same answer in
        // both orientations.
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The power of two that keeps the bitmap at least reqWidth x reqHeight, plus sampleAdd. A
     * request of 0 or less in either size does not sample down.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int sampleAdd) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles the step for as long as halving again still leaves both sides at or above
            // the request. Worked example: a 4000x3000 image with a request of 1000x750 goes to 2
            // (2000x1500), then to 4 (1000x750), and stops before 8 (500x375).
            while ((options.outWidth / (inSampleSize * 2)) >= reqWidth && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        // sampleAdd is added after the power of two is found, and a negative sampleAdd is treated
        // as 0.
        return inSampleSize + Math.max(sampleAdd, 0);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromFile(path, reqWidth, reqHeight, 0);
    }

    /**
     * Returns null when the file is missing or can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, int sampleAdd) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass only fills outWidth and outHeight; no pixel memory is allocated.
            BitmapFactory.decodeFile(path, options);
            // A missing or undecodable file leaves outWidth not positive, so the full decode is
            // never tried.
            if (options.outWidth <= 0) return null;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, sampleAdd);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight, 0);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, int sampleAdd) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            // There is no bounds check here. Unreadable bounds make calculateInSampleSize return 1
            // plus sampleAdd, and the second decode does the rest.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, sampleAdd);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole body into memory. Null on any failure.
     */
    private static byte[] readUrl(String url, String user, String pwd) {
        HttpURLConnection conn = null;
        try {
            // The address goes through LeafHttp.replaceWithCachedBackupUrlIfHas before connecting.
            // The log line below still shows the address as it was passed in.
            conn = (HttpURLConnection) new URL(LeafHttp.replaceWithCachedBackupUrlIfHas(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (user != null && user.length() > 0) {
                // The header carries Base64 of "user:pwd" in UTF-8, and is added only when user is
                // non-empty.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((user + ":" + pwd).getBytes("UTF-8")));
            }
            // HttpURLConnection throws here for an error status, so that case also ends in the
            // catch and gives null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            LeafUtility.log("readUrl() failed " + url + " ; e=" + e);
            return null;
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (conn != null) conn.disconnect();
        }
    }

    private static Bitmap decodeSampledBitmapFromBytes(byte[] data, int reqWidth, int reqHeight, int sampleAdd) {
        // A failed readUrl gives null, and null comes back here without any decode.
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, sampleAdd);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Downloads into memory without keeping a copy on disk.
     */
    public static Bitmap decodeSampledBitmapFromUrl(String url, int reqWidth, int reqHeight, int sampleAdd) {
        // Nothing is cached: each call downloads the whole image again.
        return decodeSampledBitmapFromBytes(readUrl(url, null, null), reqWidth, reqHeight, sampleAdd);
    }

    /**
     * With a cache prefix the copy is kept in the cache dir as prefix plus the url's file name,
     * otherwise in localFile. An empty path ("new File("")") counts as no local file, and then the
     * url is decoded straight from memory. An existing copy is used without downloading.
     * defaultResId, when above 0, is decoded if everything else fails.
     */
    public static Bitmap decodeSampledBitmapFromUrlSaveLocal(Context ctx, String url, String cachePrefix, File localFile, int reqWidth, int reqHeight, int defaultResId, int sampleAdd) {
        File target = null;
        // When both are given, a non-empty cachePrefix wins over localFile.
        if (cachePrefix != null && cachePrefix.length() > 0) {
            target = new File(ctx.getCacheDir(), cachePrefix + LeafUtility.getFilenameFromPath(url));
        } else if (localFile != null && localFile.getPath().length() > 0) {
            target = localFile;
        }
        Bitmap b = null;
        if (target != null) {
            // An existing file is decoded without checking its age. A missing one is downloaded
            // first. A failed download, or a file that will not decode, leaves b null for the
            // fallback below.
            if (target.exists() || (url != null && url.length() > 0 && LeafHttp.downloadFile(url, target))) {
                b = decodeSampledBitmapFromFile(target.getAbsolutePath(), reqWidth, reqHeight, sampleAdd);
            }
        } else if (url != null && url.length() > 0) {
            // Without a target the image is decoded from memory and nothing is written to disk.
            b = decodeSampledBitmapFromUrl(url, reqWidth, reqHeight, sampleAdd);
        }
        // A defaultResId of 0 or less means no fallback, so the caller gets null.
        if (b == null && defaultResId > 0) {
            b = decodeSampledBitmapFromResource(ctx.getResources(), defaultResId, reqWidth, reqHeight, sampleAdd);
        }
        return b;
    }

    /**
     * Loads an image url with basic auth into iv on a background thread. With repeat it fetches
     * again after each frame until the activity finishes or iv is tagged "stop". If a fetch fails
     * localUrl is tried once in its place.
     */
    public static void loadPhotoWithAuthToImageViewAsync(final MyActivity ctx, final String url, final String localUrl, final boolean repeat, final String user, final String pwd, final ImageView iv, final int reqWidth, final int reqHeight, final int sampleAdd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String currentUrl = url;
                String fallbackUrl = localUrl;
                // Checked before each fetch. Setting iv's tag to "stop", or the activity
                // finishing, ends the thread at the next pass.
                while (!ctx.finished && !"stop".equals(iv.getTag())) {
                    final Bitmap b = decodeSampledBitmapFromBytes(readUrl(currentUrl, user, pwd), reqWidth, reqHeight, sampleAdd);
                    if (b == null) {
                        // After the switch fallbackUrl is null, so a second failure ends the
                        // thread. With repeat, every later fetch keeps using the fallback address.
                        if (fallbackUrl == null || fallbackUrl.length() == 0) return;
                        currentUrl = fallbackUrl;
                        fallbackUrl = null;
                        continue;
                    }
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because the tag may change while this
                            // Runnable waits in the queue.
                            if (!"stop".equals(iv.getTag())) iv.setImageBitmap(b);
                        }
                    });
                    if (!repeat) return;
                    // Pauses one second between fetches. An interrupt ends the thread instead of
                    // fetching again.
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                }
            }
        }).start();
    }

    public static Bitmap getBitmapFromFilepath(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Scales src down so its longer side is at most maxPx, turns it upright from its EXIF
     * orientation and writes it to dst as JPEG, replacing dst.
     */
    public static void resizeJpegPhotoAndResave(File src, File dst, int maxPx) {
        // Sampling only halves, so a second scale is needed. Worked example: a 4000x3000 photo
        // with maxPx 1000 samples at 2 to 2000x1500, then scale 0.5 gives 1000x750.
        Bitmap b = decodeSampledBitmapFromFile(src.getAbsolutePath(), maxPx, maxPx, 0);
        if (b == null) return;
        float scale = Math.min(1f, (float) maxPx / Math.max(b.getWidth(), b.getHeight()));
        if (scale < 1f) {
            b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale), Math.round(b.getHeight() * scale), true);
        }
        // Rotation comes after scaling and reads the EXIF from src. A 90 or 270 degree turn only
        // swaps width and height, so the longer side stays within maxPx.
        b = rotateBitmapBasedOnExif(src, b);
        if (dst.exists()) dst.delete();
        LeafUtility.saveBitmapToJpegFile(b, dst, 85);
    }

    public static Bitmap rotateBitmapBasedOnExif(File file, Bitmap bitmap) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL. Mirrored orientations match none of the
            // three cases, so those bitmaps come back unturned.
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return getRotatedBitmap(bitmap, 90);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return getRotatedBitmap(bitmap, 180);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return getRotatedBitmap(bitmap, 270);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // A new bitmap is returned. For 90 and 270 its width and height are swapped, and the true
        // flag smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Crops the centre square.
     */
    public static Bitmap bitmapMakeSquare(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Worked example: 640x480 gives a 480 square starting at x 80, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * borderDp is converted to pixels and added on every side.
     */
    public static Bitmap bitmapAddWhiteBorder(Context ctx, Bitmap bitmap, int borderDp) {
        int border = convertDpToPx(ctx, borderDp);
        // Worked example: 4dp at density 2 is an 8px border, so a 100x100 bitmap becomes 116x116.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + border * 2, bitmap.getHeight() + border * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, border, border, null);
        return out;
    }

    /**
     * Searches the whole tree under parent, parent excluded.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup parent, String tag) {
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Depth first: a group's matching descendants come before the group itself in the
            // list.
            if (child instanceof ViewGroup) views.addAll(getViewsByTag((ViewGroup) child, tag));
            if (tag.equals(child.getTag())) views.add(child);
        }
        return views;
    }

    public static ArrayList<View> getViewsByClass(ViewGroup parent, Class<?> cls) {
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) views.addAll(getViewsByClass((ViewGroup) child, cls));
            if (cls.isInstance(child)) views.add(child);
        }
        return views;
    }

    public static void removeViewsByTag(ViewGroup parent, String tag) {
        // The list is built in full before anything is removed, so removing views does not disturb
        // the walk. Each view is removed from its own parent, however deep.
        for (View v : getViewsByTag(parent, tag)) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /**
     * Calls back once the view has a width: at once if it already has one, otherwise after the
     * layout pass that gives it one.
     */
    public static void onSizeReady(Context ctx, final View view, final SizeReadyCallback callback) {
        if (view.getWidth() > 0) {
            if (callback != null) callback.sizeReady(view);
            return;
        }
        // Layout passes that leave the width at 0 are ignored.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() <= 0) return;
                // Removed on the first pass with a width, so the callback runs at most once for
                // each call.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (callback != null) callback.sizeReady(view);
            }
        });
    }

    /**
     * The colour of a plain colour background, otherwise 0.
     */
    public static int getBackgroundColor(View view) {
        Drawable d = view.getBackground();
        // 0 is also the value of fully transparent black, so a transparent ColorDrawable looks the
        // same as a background that is not a plain colour.
        return (d instanceof ColorDrawable) ? ((ColorDrawable) d).getColor() : 0;
    }

    /**
     * Dims the view while it is pressed. Touches still reach the click listener.
     */
    public static void setTransparentOnViewTouch(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Restoring on CANCEL covers a press that turns into a scroll. setOnTouchListener
                // replaces any touch listener already on the view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) v.setAlpha(0.5f);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
                return false;
            }
        });
    }

    /**
     * A colour of 0 removes the filter.
     */
    public static void setImageViewColorFilter(ImageView iv, int color) {
        // SRC_ATOP tints only the pixels the image already covers, so transparent areas stay
        // transparent.
        if (color == 0) iv.clearColorFilter();
        else iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static void setImageButtonBlackAndWhite(ImageButton btn, boolean blackAndWhite) {
        if (blackAndWhite) {
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 maps each colour to its grey.
            cm.setSaturation(0);
            btn.setColorFilter(new ColorMatrixColorFilter(cm));
        } else {
            btn.clearColorFilter();
        }
    }

    /**
     * One dot per item, the current one filled: count 3 and index 1 give "○ ● ○".
     */
    public static CharSequence getBullet(int count, int currentIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(' ');
            // U+25CF is a filled circle and U+25CB a hollow one. An index outside 0..count-1 gives
            // all hollow dots, and a count of 0 gives an empty string.
            sb.append(i == currentIndex ? '\u25CF' : '\u25CB');
        }
        return sb.toString();
    }

    public static void makeDialogFullWidth(Dialog dialog) {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static void makeDialogFullWidthHeight(Activity act, Dialog dialog) {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * The width is the screen less paddingPx on each side, the height heightPx.
     */
    public static void makeDialogFullWidthHeight(Activity act, Dialog dialog, int paddingPx, int heightPx) {
        // Worked example: a 1080px screen with paddingPx 40 gives a 1000px wide window.
        dialog.getWindow().setLayout(getScreenWidth(act) - paddingPx * 2, heightPx);
    }

    /**
     * Full width, with heightRatio of the screen height (0.65 is 65%).
     */
    public static void makeDialogHeight(Activity act, Dialog dialog, double heightRatio) {
        // Worked example: 0.65 of a 2000px screen is 1300px. The cast drops any fraction.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (getScreenHeight(act) * heightRatio));
    }

    /**
     * Drops the window frame, so only the content view shows.
     */
    public static void makeDialogNoWindow(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static void selectDateDialog(Context ctx, Calendar cal, DatePickerDialog.OnDateSetListener listener) {
        // A null calendar opens the picker at today's date.
        if (cal == null) cal = Calendar.getInstance();
        selectDateDialog(ctx, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), listener);
    }

    /**
     * month counts from 0, as in Calendar.
     */
    public static void selectDateDialog(Context ctx, int year, int month, int day, DatePickerDialog.OnDateSetListener listener) {
        new DatePickerDialog(ctx, listener, year, month, day).show();
    }

    public static void selectTimeDialog(Context ctx, Calendar cal, TimePickerDialog.OnTimeSetListener listener) {
        if (cal == null) cal = Calendar.getInstance();
        selectTimeDialog(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), listener);
    }

    public static void selectTimeDialog(Context ctx, int hourOfDay, int minute, TimePickerDialog.OnTimeSetListener listener) {
        // The picker uses 24-hour mode when the device setting asks for it.
        new TimePickerDialog(ctx, listener, hourOfDay, minute, android.text.format.DateFormat.is24HourFormat(ctx)).show();
    }

    public static void showMessageBox(Context ctx, int title, int message, DialogInterface.OnClickListener onOk) {
        // The int overloads take string resource ids and resolve them with getString before
        // building the dialog.
        showMessageBox(ctx, ctx.getString(title), ctx.getString(message), onOk, true);
    }

    public static void showMessageBox(Context ctx, int title, int message, DialogInterface.OnClickListener onOk, boolean cancelable) {
        showMessageBox(ctx, ctx.getString(title), ctx.getString(message), onOk, cancelable);
    }

    public static void showMessageBox(Context ctx, String title, String message, DialogInterface.OnClickListener onOk) {
        showMessageBox(ctx, title, message, onOk, true);
    }

    public static void showMessageBox(Context ctx, String title, String message, DialogInterface.OnClickListener onOk, boolean cancelable) {
        // The button shows the platform's own OK text, and linkify is off.
        showMessageBox(ctx, title, message, ctx.getString(android.R.string.ok), onOk, cancelable, false);
    }

    public static void showMessageBox(Context ctx, String title, String message, String button, DialogInterface.OnClickListener onOk, boolean cancelable) {
        showMessageBox(ctx, title, message, button, onOk, cancelable, false);
    }

    /**
     * With linkify, web addresses, e-mails and phone numbers in the message become links.
     */
    public static void showMessageBox(Context ctx, String title, String message, String button, DialogInterface.OnClickListener onOk, boolean cancelable, boolean linkify) {
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(button, onOk).setCancelable(cancelable).show();
        if (linkify) {
            // Looked up after show(), when the dialog's views exist.
            TextView tv = dialog.findViewById(android.R.id.message);
            if (tv != null) {
                Linkify.addLinks(tv, Linkify.ALL);
                // Without LinkMovementMethod the linked text would not respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static AlertDialog showPrompt(Context ctx, int title, int message, int yes, int no, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        // Both overloads without a flag make the prompt not cancelable.
        return showPrompt(ctx, ctx.getString(title), ctx.getString(message), ctx.getString(yes), ctx.getString(no), onYes, onNo, false);
    }

    public static AlertDialog showPrompt(Context ctx, String title, String message, String yes, String no, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        return showPrompt(ctx, title, message, yes, no, onYes, onNo, false);
    }

    /**
     * Not cancelable unless asked, so one of the two buttons must be chosen.
     */
    public static AlertDialog showPrompt(Context ctx, String title, String message, String yes, String no, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo, boolean cancelable) {
        return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(yes, onYes)
                .setNegativeButton(no, onNo).setCancelable(cancelable).show();
    }

    public static AlertDialog showPrompt(Context ctx, String title, String message, String button1, String button2, String button3, DialogInterface.OnClickListener on1, DialogInterface.OnClickListener on2, DialogInterface.OnClickListener on3) {
        // Always not cancelable. The buttons take the positive, neutral and negative slots, in
        // that order.
        return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(button1, on1)
                .setNeutralButton(button2, on2).setNegativeButton(button3, on3).setCancelable(false).show();
    }

    public static void showPromptText(Context ctx, String title, String message, String defaultText, String ok, String cancel, PromptInputTextCallback callback, DialogInterface.OnClickListener onCancel) {
        showPromptText(ctx, title, message, defaultText, ok, cancel, callback, onCancel, true);
    }

    /**
     * Asks for one line of text. OK hands the text, possibly empty, to callback.
     */
    public static void showPromptText(Context ctx, String title, String message, String defaultText, String ok, String cancel, final PromptInputTextCallback callback, DialogInterface.OnClickListener onCancel, boolean cancelable) {
        final EditText et = promptEditText(ctx, defaultText);
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setView(et)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, untrimmed, unlike showPromptRequiredText.
                        if (callback != null) callback.getText(et.getText().toString());
                    }
                }).setNegativeButton(cancel, onCancel).setCancelable(cancelable).show();
    }

    /**
     * Like showPromptText with only an OK button, which does nothing while the text is blank: the
     * dialog stays open and the field shows an error.
     */
    public static void showPromptRequiredText(Context ctx, String title, String message, String defaultText, String ok, final PromptInputTextCallback callback, boolean cancelable) {
        final EditText et = promptEditText(ctx, defaultText);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setView(et)
                .setPositiveButton(ok, null).setCancelable(cancelable).show();
        // The builder's own listener would close the dialog on any click. Replacing the button's
        // listener after show() lets a blank entry keep the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so text of only spaces counts as blank, and callback receives the
                // trimmed text.
                String text = et.getText().toString().trim();
                if (text.length() == 0) {
                    // The field's error text is the dialog's own message.
                    et.setError(message);
                    return;
                }
                dialog.dismiss();
                if (callback != null) callback.getText(text);
            }
        });
    }

    private static EditText promptEditText(Context ctx, String defaultText) {
        EditText et = new EditText(ctx);
        et.setSingleLine(true);
        et.setText(defaultText);
        // Puts the cursor after the default text.
        et.setSelection(et.getText().length());
        return et;
    }

    /**
     * toggleSoftInput hides the keyboard if it is already shown.
     */
    public static void showSoftKeyboard(Context ctx) {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The EditText must be attached to a window for its token to hide the keyboard.
     */
    public static void hideSoftKeyboard(Context ctx, EditText et) {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Spans the first occurrence of part in the view's text, keeping spans already set. Nothing
     * happens when part is not in the text.
     */
    private static void textviewSetSpan(TextView tv, String part, Object span) {
        CharSequence text = tv.getText();
        // Only the first match is styled: "ab ab" with part "ab" gets a span over 0..2 alone. A
        // null part changes nothing.
        int start = part == null ? -1 : text.toString().indexOf(part);
        if (start < 0) return;
        // Wrapping the current text keeps spans set by earlier calls, so calls can be stacked on
        // one view.
        SpannableString ss = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking the span.
        ss.setSpan(span, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
    }

    public static void textviewMakeBold(TextView tv, String part) {
        textviewSetSpan(tv, part, new StyleSpan(android.graphics.Typeface.BOLD));
    }

    public static void textviewMakeStrikethrough(TextView tv, String part) {
        textviewSetSpan(tv, part, new StrikethroughSpan());
    }

    public static void textviewMakeSuperscript(TextView tv, String part) {
        textviewSetSpan(tv, part, new SuperscriptSpan());
    }

    public static void textviewSetColor(TextView tv, String part, int color) {
        textviewSetSpan(tv, part, new ForegroundColorSpan(color));
    }

    public static void textviewSetRelativeSize(TextView tv, String part, float proportion) {
        // Worked example: a proportion of 1.5 draws the part at 150% of the view's text size.
        textviewSetSpan(tv, part, new RelativeSizeSpan(proportion));
    }

    public static void textviewMakeClickable(TextView tv, String part, final View.OnClickListener listener) {
        textviewSetSpan(tv, part, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The listener receives the TextView as the clicked view.
                listener.onClick(widget);
            }
        });
        // ClickableSpan only receives taps once the view has LinkMovementMethod.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
