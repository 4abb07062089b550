/*
 * Lets the user finger-paint on a bitmap and returns the result through a static callback. The
 * caller starts the activity, sets okRun and calls setOriginalBitmap. That call may arrive before
 * onCreate, so the bitmap is parked in staticBitmap and applied once the paint view exists. Done
 * passes the drawn bitmap to okRun, Clear wipes the strokes, and onDestroy resets all three static
 * fields.
 */
package com.leaf.app.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.appsdk.R;

import tech.picnic.fingerpaintview.FingerPaintImageView;

public class DrawPhotoActivity extends LeafActivity {

	public static DrawPhotoActivity instance;
	public static FinalBitmapCallback okRun;
	public static Bitmap staticBitmap;

	private Bitmap originalBitmap;

	private FingerPaintImageView drawImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		setContentView(R.layout.layout_draw_photo);

		__setSideMenuAndBackBtn(false, false);
		__setupWindowTitle(R.string.photo);
		__delaySetupPage();

		drawImg = (FingerPaintImageView) findViewById(R.id.drawImg);
		drawImg.setInEditMode(true); // allow drawing on the image

		// apply a bitmap that was set before this activity existed
		if (staticBitmap != null){
			setOriginalBitmap(staticBitmap);
			staticBitmap = null;
		}
	}

	/**
	 * With no live instance, the bitmap waits in staticBitmap for onCreate; otherwise it is shown
	 * directly in the paint view.
	 */
	public static void setOriginalBitmap(Bitmap bitmap){
		if (instance == null){
			staticBitmap = bitmap;
		}else{
			instance.originalBitmap = bitmap;
			instance.drawImg.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void setupPage() {
		__setupTopTextButton(1, getString(R.string.done), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (okRun != null){
					// The result is read back from the view's drawable, so the view must hold a
					// BitmapDrawable at this point.
					BitmapDrawable bd = (BitmapDrawable) drawImg.getDrawable();
	    			Bitmap bitmap = bd .getBitmap() ;
					okRun.OnCallback(bitmap);
				}
				finish();
			}
		});
		__setupTopTextButton(3, getString(R.string.clear), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawImg.clear();
			}
		});
		// config color button
        LinearLayout colorsLL = (LinearLayout)findViewById(R.id.colorsLL);
        // Each child of colorsLL whose background is a plain ColorDrawable becomes a swatch that
        // sets that color as the stroke color; other children get no listener.
        for (int i=0; i < colorsLL.getChildCount(); i++){
        	View child = colorsLL.getChildAt(i);
        	Drawable background = child.getBackground();
    		if (background instanceof ColorDrawable) {
    		    final int color = ((ColorDrawable)background).getColor();
    		    child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						drawImg.setStrokeColor(color);
					}
				});
    		}
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		staticBitmap = null;
		okRun = null;
		instance = null;
	}

	public interface FinalBitmapCallback {
		void OnCallback(Bitmap finalBitmap);
	}

}
