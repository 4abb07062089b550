/*
 * Manages a collapsible row: a title label, a clickable toggle area with an arrow, and a detail
 * area that is either an HTML web view or a container of child views. A row can instead show a
 * plain right-hand text with no toggle. Both factories finish in the collapsed state.
 * setExpandableText installs the click handler, which animates the detail area open or shut and
 * rotates the arrow by 180 degrees. The handler picks the detail area by the web view's enabled
 * flag, so addExpandableChildView disables the web view to make the child container the animated
 * one. The fields expanded and currentAngle carry toggle state between clicks and are reset by
 * initUI.
 */
package com.leaf.common.uiobject;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.common.R;
import com.leaf.common.view.MyImageView;
import com.leaf.common.view.WrapHeightWebView;

public class ExpandableView {
	public LinearLayout view;
	
	/**
	 * Wraps an existing layout, so v must be a LinearLayout that already holds the labelTV,
	 * toggleRL, arrowimg, detailsWebView, childLL, rightTV and borderbtm ids.
	 */
	public static ExpandableView initFromView(Activity act, ViewGroup v, String labeltext){
		ExpandableView view = new ExpandableView();
		view.view = (LinearLayout) v;
		view.setTitle(labeltext);
		view.initUI();
		return view;
	}
	public static ExpandableView insertIntoView(Activity act, ViewGroup v, String labeltext){
		ExpandableView view = new ExpandableView();
		// The layout is inflated without attaching so that title and collapsed state are set
		// before it is appended to v.
		view.view = (LinearLayout)LayoutInflater.from(act).inflate(R.layout.infl_expandable_view, v, false);
		view.setTitle(labeltext);
		view.initUI();
		v.addView(view.view);
		return view;
	}
	
	/**
	 * Returns to the collapsed state: both detail areas are hidden, any arrow rotation is cleared,
	 * and the angle is reset to 0 so the next rotation starts from upright.
	 */
	private void initUI(){
		expanded = false;
		view.findViewById(R.id.detailsWebView).setVisibility(View.GONE);
		view.findViewById(R.id.childLL).setVisibility(View.GONE);
		view.findViewById(R.id.arrowimg).clearAnimation();
		currentAngle = 0;
	}
	
	public void setTitle(String labeltext) {
		((TextView)view.findViewById(R.id.labelTV)).setText(labeltext);
	}
	
	/**
	 * True while the detail area is open; it is flipped on every click of the toggle.
	 */
	private boolean expanded = false;
	
	/**
	 * Each call replaces the toggle listener, hides the right-hand text, re-enables the web view
	 * and loads the given HTML into it.
	 */
	public void setExpandableText(String text) {
        view.findViewById(R.id.arrowimg).setVisibility(View.VISIBLE);
		view.findViewById(R.id.toggleRL).setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 View detailsView = view.findViewById(R.id.detailsWebView);
                 // A disabled web view means child views were added, so the child container is
                 // expanded or collapsed instead.
                 if(!detailsView.isEnabled()) {
                	 detailsView = view.findViewById(R.id.childLL);
                 }
                 if(!expanded) {
                    expandView(detailsView);
                 }else {
                    collapseView(detailsView);
                 }
                 expanded = !expanded;
                 MyImageView arrowimg = (MyImageView)view.findViewById(R.id.arrowimg);
                 // The arrow turns about its centre from the stored angle by a further -180
                 // degrees, e.g. 0 to -180 on the first click and -180 to -360 on the second.
                 RotateAnimation anim = new RotateAnimation(currentAngle, currentAngle-180, 
                     Animation.RELATIVE_TO_SELF, 0.5f, 
                     Animation.RELATIVE_TO_SELF,
                     0.5f);
                 anim.setInterpolator(new LinearInterpolator());
                 anim.setAnimationListener(new Animation.AnimationListener(){
                     public void onAnimationEnd(Animation animation) {
                         // The stored angle is advanced only when the rotation finishes.
                         currentAngle -= 180;
                     }
                     public void onAnimationRepeat(Animation animation) {
                         // Do Nothing.
                     }
                     public void onAnimationStart(Animation animation) {
                         // Do Nothing.
                     }
                 });
                 anim.setRepeatCount(0);
                 anim.setDuration(100);
                 // The animation does not change the arrow's real rotation, so fill-after is what
                 // keeps it at the end angle.
                 anim.setFillAfter(true);
                 arrowimg.startAnimation(anim);
             }
         });
		view.findViewById(R.id.rightTV).setVisibility(View.GONE);
		view.findViewById(R.id.detailsWebView).setEnabled(true);
        WrapHeightWebView detailsView = (WrapHeightWebView)view.findViewById(R.id.detailsWebView);
        detailsView.setHtml(text);
	}
	public void clearChildViews(){
		((LinearLayout)view.findViewById(R.id.childLL)).removeAllViews();
	}
	public void addExpandableChildView(View child){
		// Installs the toggle through setExpandableText, then hides and disables the web view so
		// clicks animate the child container; every call appends one more child.
		setExpandableText("");
		view.findViewById(R.id.detailsWebView).setVisibility(View.GONE);
		view.findViewById(R.id.detailsWebView).setEnabled(false);
		((LinearLayout)view.findViewById(R.id.childLL)).addView(child);
	}
	/**
	 * Turns the row into a static one: the toggle stops reacting, both detail areas and the arrow
	 * are hidden, and only the right-hand text shows.
	 */
	public void setUnexpandableRightText(String text){
		view.findViewById(R.id.toggleRL).setOnClickListener(null);
		view.findViewById(R.id.toggleRL).setClickable(false);
		view.findViewById(R.id.detailsWebView).setVisibility(View.GONE);
		view.findViewById(R.id.childLL).setVisibility(View.GONE);
		view.findViewById(R.id.arrowimg).setVisibility(View.GONE);
		view.findViewById(R.id.rightTV).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.rightTV)).setText(text);
	}
	public void hideBorderBtm(){
		view.findViewById(R.id.borderbtm).setVisibility(View.GONE);
	}
	public void removeFromParent(){
		ViewGroup parent = (ViewGroup) view.getParent();
		if(parent!=null) {
			parent.removeView(view);
		}
	}
	public void show(){
		this.view.setVisibility(View.VISIBLE);
	}
	public void hide(){
		this.view.setVisibility(View.GONE);
	}
	
	/**
	 * Measures v at the parent's inner width with unbounded height to find its natural height,
	 * then grows it from 1 px to that height; v needs a parent and layout params.
	 */
	public static void expandView(final View v) {
	    View parent = (View) v.getParent();
	    int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
	    v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    final int targetHeight = v.getMeasuredHeight();

	    v.getLayoutParams().height = 1;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // Height grows linearly, e.g. a 300 px target is 150 px at time 0.5; at the end it
	            // becomes WRAP_CONTENT so later content changes can still resize v.
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targetHeight * interpolatedTime);
	            v.requestLayout();
	        }
	
	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	
	    // Expansion speed of 1dp/ms
	    a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}
	
	public static void collapseView(final View v) {
	    // The height from the last measure pass is the start height; the height shrinks linearly
	    // from it.
	    final int initialHeight = v.getMeasuredHeight();
	
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if(interpolatedTime == 1){
	                // At the end v is hidden and its height is left at the last in-between value,
	                // which expandView overwrites with 1 before growing.
	                v.setVisibility(View.GONE);
	            }else{
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }
	
	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	
	    //collapse speed of 1dp/ms
	    a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}
	
	/**
	 * Cumulative arrow angle in degrees, lowered by 180 after each finished rotation and never
	 * wrapped.
	 */
	private float currentAngle;

	
}
