// Stand-in for FingerPaintView (tech.picnic.fingerpaintview, not served): an ImageView whose bitmap
// is painted on with the finger while in edit mode; getDrawable() holds the painted bitmap and
// clear() brings back the bitmap as it was set.
package tech.picnic.fingerpaintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FingerPaintImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap original, canvasBitmap;
    private Canvas canvas;
    private boolean inEditMode;
    private float lastX, lastY;

    public FingerPaintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        original = bm;
        paintOn(bm);
    }

    private void paintOn(Bitmap bm) {
        canvasBitmap = bm == null ? null : bm.copy(Bitmap.Config.ARGB_8888, true);
        canvas = canvasBitmap == null ? null : new Canvas(canvasBitmap);
        super.setImageBitmap(canvasBitmap);
    }

    public void clear() {
        paintOn(original);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!inEditMode || canvas == null) return super.onTouchEvent(e);
        Matrix toView = new Matrix(getImageMatrix()), toBitmap = new Matrix();
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        toView.invert(toBitmap);
        float scale = toView.mapRadius(1);
        float[] p = {e.getX(), e.getY()};
        toBitmap.mapPoints(p);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density / (scale > 0 ? scale : 1));
        if (e.getAction() == MotionEvent.ACTION_DOWN) canvas.drawPoint(p[0], p[1], paint);
        else if (e.getAction() == MotionEvent.ACTION_MOVE) canvas.drawLine(lastX, lastY, p[0], p[1], paint);
        lastX = p[0];
        lastY = p[1];
        invalidate();
        return true;
    }
}
