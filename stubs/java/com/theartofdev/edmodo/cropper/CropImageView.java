// Stand-in for the Android Image Cropper library's view (not served): shows a bitmap with a crop
// window that is dragged by its inside (move) or near an edge/corner (resize); rotates, flips and
// returns the bitmap cut to the window.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), shade = new Paint();
    private final RectF crop = new RectF();
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private float padding = 0.1f, lastX, lastY;
    private int edges;
    private boolean touching;
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, ALL = 16;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        line.setColor(Color.WHITE);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shade.setColor(0x99000000);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setInitialCropWindowPaddingRatio(float ratio) {
        padding = ratio;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        float w = bm.getWidth(), h = bm.getHeight();
        crop.set(w * padding, h * padding, w * (1 - padding), h * (1 - padding));
    }

    public void rotateImage(int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    public void flipImageHorizontally() {
        Matrix m = new Matrix();
        m.postScale(-1, 1);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    public Bitmap getCroppedImage() {
        int l = Math.round(crop.left), t = Math.round(crop.top);
        return Bitmap.createBitmap(bitmap, l, t, Math.max(1, Math.round(crop.right) - l), Math.max(1, Math.round(crop.bottom) - t));
    }

    private Matrix toView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF r = new RectF();
        toView().mapRect(r, crop);
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, r.top, shade);
        canvas.drawRect(0, r.bottom, w, h, shade);
        canvas.drawRect(0, r.top, r.left, r.bottom, shade);
        canvas.drawRect(r.right, r.top, w, r.bottom, shade);
        canvas.drawRect(r, line);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = r.left + r.width() * i / 3, y = r.top + r.height() * i / 3;
                canvas.drawLine(x, r.top, x, r.bottom, line);
                canvas.drawLine(r.left, y, r.right, y, line);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) return false;
        Matrix view = toView(), inv = new Matrix();
        view.invert(inv);
        float[] p = {e.getX(), e.getY()};
        inv.mapPoints(p);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float scale = view.mapRadius(1), slop = 24 * getResources().getDisplayMetrics().density / (scale > 0 ? scale : 1);
                edges = 0;
                if (Math.abs(p[0] - crop.left) < slop) edges |= LEFT;
                else if (Math.abs(p[0] - crop.right) < slop) edges |= RIGHT;
                if (Math.abs(p[1] - crop.top) < slop) edges |= TOP;
                else if (Math.abs(p[1] - crop.bottom) < slop) edges |= BOTTOM;
                if (edges == 0 && crop.contains(p[0], p[1])) edges = ALL;
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                move(p[0] - lastX, p[1] - lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                edges = 0;
                break;
        }
        lastX = p[0];
        lastY = p[1];
        invalidate();
        return true;
    }

    private void move(float dx, float dy) {
        // The window can shrink to a tenth of the image's shorter side and has no aspect-ratio
        // lock in this stub; the library's view offers fixed aspect ratios and minimum crop size
        // settings.
        float w = bitmap.getWidth(), h = bitmap.getHeight(), min = Math.min(w, h) / 10;
        if (edges == ALL) {
            dx = Math.max(-crop.left, Math.min(w - crop.right, dx));
            dy = Math.max(-crop.top, Math.min(h - crop.bottom, dy));
            crop.offset(dx, dy);
            return;
        }
        if ((edges & LEFT) != 0) crop.left = Math.max(0, Math.min(crop.right - min, crop.left + dx));
        if ((edges & RIGHT) != 0) crop.right = Math.min(w, Math.max(crop.left + min, crop.right + dx));
        if ((edges & TOP) != 0) crop.top = Math.max(0, Math.min(crop.bottom - min, crop.top + dy));
        if ((edges & BOTTOM) != 0) crop.bottom = Math.min(h, Math.max(crop.top + min, crop.bottom + dy));
    }
}
