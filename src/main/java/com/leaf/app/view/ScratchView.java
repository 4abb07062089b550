/*
 * A square scratch-card view: a cached bitmap filled with a drawable resource is erased wherever
 * the user drags a finger, and a white ring follows the touch. Touch events build a smoothed path.
 * onDraw erases that path from the cache with a DST_OUT paint and draws the cache to screen, and
 * touch_up commits the stroke. After each redraw, a debounced task copies the cache and reports
 * the fraction of fully transparent pixels to the listener on a new thread.
 */
package com.leaf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

public class ScratchView extends View {
	Context context;
	private Paint circlePaint;
	private Path circlePath;

	private Paint mBitmapPaint;
	private Canvas mCanvas;
	private Path mPath;

	private Bitmap mBitmap;
	
	public int width;
	public int height;
	
	private float mX, mY;
	/**
	 * Minimum move in pixels along either axis before a point is added to the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private OnPercentageChangeListener listener;

	private Handler handler;
	private Runnable reportPercentageRunnable;

	public ScratchView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	public ScratchView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		init(c);
	}

	public ScratchView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		mPath = new Path();
		handler = new Handler();

		mBitmapPaint = new Paint();
		mBitmapPaint.setColor(Color.BLACK);
		// DST_OUT erases the cached bitmap where the stroke is drawn
		mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setDither(true);
		mBitmapPaint.setStyle(Paint.Style.STROKE);
		mBitmapPaint.setStrokeJoin(Paint.Join.ROUND);
		mBitmapPaint.setStrokeCap(Paint.Cap.ROUND);
		// Each stroke erases a band 45 px wide with round ends and joins.
		mBitmapPaint.setStrokeWidth(45);

		circlePaint = new Paint();
		circlePath = new Path();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.MITER);
		circlePaint.setStrokeWidth(4f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The cache is rebuilt on every size change, so scratches made before a resize are lost.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		Bitmap img = LeafUI.decodeSampledBitmapFromResource(
			getResources(), R.drawable.friends, w, h);
		// The decoded image is cropped square and drawn at the origin with an identity matrix.
		img = LeafUI.bitmapMakeSquare(img);
		mCanvas.drawBitmap(img, new Matrix(), new Paint());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = getMeasuredWidth();
		// Height is forced to the measured width, so the view is always square.
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// process scratch
		mCanvas.drawPath(mPath, mBitmapPaint); // on cache canvas
		canvas.drawBitmap(mBitmap, 0, 0, null); // on screen canvas
		canvas.drawPath(circlePath, circlePaint);

		// report percentage
		if (listener != null){
			if (reportPercentageRunnable == null){
				reportPercentageRunnable = new Runnable() {
					@Override
					public void run() {
						// The cache is copied on the UI thread so the background count works on a
						// stable snapshot; the listener is then called from that background
						// thread, not the UI thread.
						final Bitmap snapshot = mBitmap.copy(mBitmap.getConfig(), false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								listener.newPercentage(percentTransparent(snapshot));		
							}
						}).start();
					}
				};
			}else{
				// Each redraw cancels the pending report and reschedules it 200 ms later, so a
				// report runs only once drawing has paused that long.
				handler.removeCallbacks(reportPercentageRunnable);
			}
			handler.postDelayed(reportPercentageRunnable, 200);
		}
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The curve uses the previous point as control and ends at the midpoint: a move from
			// (10,10) to (16,10) ends at (13,10), while a move to (13,12) is ignored because
			// neither delta reaches 4.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			circlePath.reset();
			circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		}
	}

	private void touch_up() {
		mPath.lineTo(mX, mY);
		circlePath.reset();
		// The stroke is committed to the cache and the path is reset, so the next onDraw has no
		// live path to redraw.
		mCanvas.drawPath(mPath, mBitmapPaint);
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}
		// Returning true keeps the view receiving the move and up events of each gesture.
		return true;
	}

	public void setOnPercentageChangeListener(OnPercentageChangeListener listener){
		this.listener = listener;
	}
	public static float percentTransparent(Bitmap bitmap) {
	    int count = 0;
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    for (int x = 0; x < width; x++) {
	        for (int y = 0; y < height; y++) {
	            if (bitmap.getPixel(x,y) == Color.TRANSPARENT) {
	                count++;
	            }
	        }
	    }
	    // Counts pixels exactly equal to Color.TRANSPARENT over the whole area, e.g. 2500 in a 100
	    // by 100 bitmap gives 0.25; partly erased antialiased edge pixels do not count.
	    return (float)count/(float)(width*height);
	}

	public interface OnPercentageChangeListener {
		void newPercentage(float percent);
	}

}
