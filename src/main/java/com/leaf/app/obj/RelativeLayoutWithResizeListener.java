/*
 * Extends the layout with one optional callback that runs each time the view's size changes,
 * including the first layout when the size changes from zero.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// RelativeLayout that runs a listener whenever its size changes
public class RelativeLayoutWithResizeListener extends RelativeLayout {
	/**
	 * Single slot: setting a new runnable replaces the old one, and null turns the callback off.
	 */
	Runnable sizeChangedRunnable;

	public RelativeLayoutWithResizeListener(Context context){
	    super(context);
    }
	public RelativeLayoutWithResizeListener(Context context, AttributeSet attrs){
	    super(context, attrs);
    }
	public RelativeLayoutWithResizeListener(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
    }

    public void setSizeChangedListener(Runnable sizeChangedRunnable){
        this.sizeChangedRunnable = sizeChangedRunnable;
    };

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
	    super.onSizeChanged(w, h, oldw, oldh);
	    // Runs synchronously during the layout pass, after the superclass has recorded the new
	    // size.
	    if (sizeChangedRunnable != null){
	        sizeChangedRunnable.run();
        }
    }

}
