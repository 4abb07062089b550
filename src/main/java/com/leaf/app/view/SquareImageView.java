/*
 * An ImageView that lays itself out as a square whose side equals its measured width.
 */
package com.leaf.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height chosen by super.onMeasure is discarded; the measured width sets both sides.
		int size = getMeasuredWidth();
		setMeasuredDimension(size, size);
	}

}
