/*
 * Animates a view's layout height between zero and the height it had when the animation was built.
 * It grows the view when type is 0 and shrinks it for any other type.
 */
package com.leaf.app.obj;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation 
{
    // expand or collapse
    private int mType = 0; 
    private View mAnimatedView;
    private int mEndHeight;

	/**
	 * The target height is read from the layout params, so they must hold a pixel height before
	 * this runs. For an expand, the view is set to height 0 and made visible before the first
	 * frame.
	 */
	public ExpandCollapseAnimation(View view, int duration, int type)
    {
        setDuration(duration);
        mAnimatedView = view;
        mEndHeight = mAnimatedView.getLayoutParams().height;
        mType = type;
        
        if (mType == 0) 
        {
            mAnimatedView.getLayoutParams().height = 0;
            mAnimatedView.setVisibility(View.VISIBLE);
            
        }       
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) 
    {
        super.applyTransformation(interpolatedTime, transformation);
        
        // Example: an end height of 200 at interpolated time 0.25 gives 50 when expanding and 150
        // when collapsing.
        if (interpolatedTime < 1.0f) 
        {
        	if (mType == 0) //expand
        	{
        		mAnimatedView.getLayoutParams().height = (int)(mEndHeight*interpolatedTime);
        	}
        	else //collapse
        	{
        		ViewGroup.LayoutParams layoutParams = mAnimatedView.getLayoutParams();
        		layoutParams.height = mEndHeight - (int)(mEndHeight*interpolatedTime);
        	}

            mAnimatedView.requestLayout();

        } 
        else 
        { 
        	if (mType == 0) //expand
        	{
        		mAnimatedView.getLayoutParams().height = mEndHeight;
                mAnimatedView.requestLayout();
        	}
        	else //collapse
        	{
        		mAnimatedView.getLayoutParams().height = 0;
        		mAnimatedView.setVisibility(View.GONE);
        		mAnimatedView.requestLayout();
        		// After hiding the view, the saved height is put back, so a later expand of the
        		// same view reads the full height again.
        		mAnimatedView.getLayoutParams().height = mEndHeight;
        	}
        }
    }
}
