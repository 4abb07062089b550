/*
 * Manages one of two right-edge slide-in menus in a LeafActivity. It keeps an ordered list of
 * RightSideMenuItem entries and rebuilds the menu's LinearLayout from them only when updateMenu
 * runs. It opens and closes the menu's ScrollView by setting its right margin: 0 means open, and
 * minus the width in px means closed. show and hide set the margin at once, and when
 * F.api11above() is true they also play a 350 ms TranslateAnimation from the old offset. Showing
 * reveals two cancel views whose click hides the menu; hiding clears them again.
 */
package com.leaf.app.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import java.util.ArrayList;

public class RightSideMenu{
	/**
	 * The list order is the order in which updateMenu renders the rows. removeAllItems swaps in a
	 * new list, so a reference to the old list taken by a caller stops tracking the menu.
	 */
	public ArrayList<RightSideMenuItem> items = new ArrayList<RightSideMenuItem>();
	private LeafActivity ctx;
	private int svResID;
	private String title;
	/**
	 * Incremented on every updateMenu call, even when the layout is missing, and handed to each
	 * item's toView.
	 */
	private int updateCount = 0;
	private int parentResID;
	
	/**
	 * resID 1 selects the first menu's views and any other value selects the second. A null title
	 * falls back to R.string.actions.
	 */
	public RightSideMenu(int resID, LeafActivity ctx_){ init(resID,ctx_,null); }
	public RightSideMenu(int resID, LeafActivity ctx_, int titleResID){ init(resID,ctx_,ctx_.getString(titleResID)); }
	public RightSideMenu(int resID, LeafActivity ctx_, String title){ init(resID,ctx_,title); }
	
	/**
	 * The converted px value is both the ScrollView width and the negative right margin that keeps
	 * it fully off screen.
	 */
	public static int getWidthDp(Context ctx){
		if( LeafUI.isTablet(ctx) ){
			return 290;
		} else {
			return 220;
		}
	}
	
	public void init(int resID, final LeafActivity ctx_, String title){
		ctx = ctx_;
		this.title = title;
		if( this.title == null ){
			this.title = ctx.getString(R.string.actions); 
		}
		
		svResID = resID == 1 ? R.id.rightsidemenu1_sv : R.id.rightsidemenu2_sv;
		parentResID = resID == 1 ? R.id.rightsidemenu1LL : R.id.rightsidemenu2LL;
		
		// Only constructing menu 1 sets the widths, and it sets them for both ScrollViews. It also
		// installs the edge-drag listener.
		if( resID == 1 ){
			final ScrollView sv = (ScrollView)ctx.findViewById(R.id.rightsidemenu1_sv);
			final ViewGroup cancel = (ViewGroup)ctx.findViewById(R.id.rightsidemenu_cancel);
			final ViewGroup cancel2 = (ViewGroup)ctx.findViewById(R.id.rightsidemenu_cancel2);
	    	// modify scrollview widths
	    	final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)sv.getLayoutParams();
	    	final int w = LeafUI.convertDpToPx(ctx, getWidthDp(ctx));
	    	rlp.width = w;
	    	rlp.rightMargin = -w;
	    	RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams)((ScrollView)ctx.findViewById(R.id.rightsidemenu2_sv)).getLayoutParams();
	    	rlp2.width = w;
	    	rlp2.rightMargin = -w;
	    	final View drag = ctx.findViewById(R.id.root).findViewById(R.id.sidemenu_rightdrag);
	    	// dragging the right edge slides the first menu in and out
	    	drag.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if( event.getAction() == MotionEvent.ACTION_MOVE ){
						// Example with w = 600 and the finger left of the drag view: x = -200
						// gives amount 200 and margin -400, so 200 px show; x = -900 clamps to
						// -600, giving margin 0, fully open.
						int amount = -(int)Math.max(event.getX(),-w);
						rlp.rightMargin = -w + amount;
						sv.setLayoutParams(rlp);
						// The cancel views appear once more than 10 px of the menu are visible.
						if( amount > 10 ){
							cancel.setVisibility(View.VISIBLE); cancel2.setVisibility(View.VISIBLE);
						} else {
							cancel.setVisibility(View.GONE); cancel2.setVisibility(View.GONE);
						}
					} else if( event.getAction() == MotionEvent.ACTION_UP ){
						// With w = 600, a release at x = -150 gives 150 < 200 and hides the menu,
						// while x = -300 opens menu 1 fully.
						float pos = -event.getX();
						if( pos < w/3 ){
							ctx.__hideRightSideMenu();
						} else {
							_showNth(ctx,1);
						}
					}
					return false;
				}
	    	});
		}
	}
	
	public boolean containsItemWithTag(String tag){
		for( RightSideMenuItem rsmi : items ){
			// Items without a tag are skipped, so a null argument never matches.
			if( rsmi.tag != null && rsmi.tag.equals(tag) ){
				return true;
			}
		}
		return false;
	}
	
	public boolean containsItemWithTitle(String title){
		for( RightSideMenuItem rsmi : items ){
			if( rsmi.title.equals(title) ){
				return true;
			}
		}
		return false;
	}
	
	public void addItem(RightSideMenuItem rsmi){
		items.add(rsmi);
	}
	
	public void addItemToIndex(RightSideMenuItem rsmi, int idx){
		// An index below 0 or above size throws, and the item is appended instead. For example,
		// with 3 items and idx 7 it lands at index 3.
		try {
			items.add(idx,rsmi);
		} catch (Exception e){
			items.add(rsmi);
		}
	}
	
	public void addItemToTop(RightSideMenuItem rsmi){
		items.add(0,rsmi);
	}
	
	/**
	 * Only the first item with that title is removed. The break also stops the for-each before it
	 * would step over a list changed under it.
	 */
	public void removeItem(String title){
		int idx = 0;
		for( RightSideMenuItem rsmi : items ){
			if( rsmi.title.equals(title) ){
				items.remove(idx);
				break;
			}
			idx++;
		}
	}
	
	public void removeItemsWithTag(String tag){
		// Matches are gathered first and removed afterwards, because removing inside the for-each
		// over items would break its iteration.
		ArrayList<RightSideMenuItem> temp = new ArrayList<RightSideMenuItem>();
		for( RightSideMenuItem rsmi : items ){
			if( rsmi.tag != null ){
				if( rsmi.tag.equals(tag) ){
					temp.add(rsmi);
				}
			}
		}
		if( temp.size() > 0 ){ 
			for( RightSideMenuItem rsmi : temp ){
				items.remove(rsmi);
			}
		}
	}
	
	// toggles visibility
	public void toggle(){
		// need to hide the other one
		int svRes = svResID == R.id.rightsidemenu1_sv ? R.id.rightsidemenu2_sv : R.id.rightsidemenu1_sv;
		View sv = ctx.findViewById(svRes);
		if( sv == null ){
			return;
		}
    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)sv.getLayoutParams();
    	int w = LeafUI.convertDpToPx(ctx, getWidthDp(ctx));
    	rlp.rightMargin = -w;
    	ctx.findViewById(svRes).setLayoutParams(rlp);
		
		if( !isShowing() ){
			ctx.__showSideMenu(false,false);
			show();
		} else {
			hide();
		}
	}
	
	public boolean isShowing(){
		View v = ctx.findViewById(svResID);
    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)v.getLayoutParams();
    	// A menu dragged only part way counts as closed, so toggle will show it.
    	return rlp.rightMargin == 0;
	}
	
	public void show(){
		_show(ctx,svResID);
	}
	
	public static void _showNth(LeafActivity ctx, int n){
		_show(ctx,n == 1 ? R.id.rightsidemenu1_sv : R.id.rightsidemenu2_sv);
	}
	
	public static void _show(final LeafActivity ctx, int svResID){
		if( ctx == null ){
			return;
		}
		View sv = ctx.findViewById(svResID);
		if( sv == null ){
			return;
		}
    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)sv.getLayoutParams();
    	int to = 0;
    	if( !F.api11above() ){
    		rlp.rightMargin = to;
    		sv.setLayoutParams(rlp);
    	} else {
    		// The view is placed at its final margin first, and the animation starts it `from` px
    		// to the right. For example, a margin of -600 slides in from 600 px.
    		int from = Math.abs(to-rlp.rightMargin);
    		rlp.rightMargin = to;
    		sv.setLayoutParams(rlp);
    		TranslateAnimation ta = new TranslateAnimation(from,0,0,0);
    		ta.setInterpolator(new DecelerateInterpolator());
    		ta.setDuration(350);
    		sv.clearAnimation();
    		sv.startAnimation(ta);
    	} 
		ctx.findViewById(R.id.rightsidemenu_cancel).setVisibility(View.VISIBLE); 
		ctx.findViewById(R.id.rightsidemenu_cancel2).setVisibility(View.VISIBLE);
		// One listener serves both cancel views and detaches itself from both after hiding.
		View.OnClickListener ocl = new View.OnClickListener(){
	    	@Override
			public void onClick(View arg0) {
	    		ctx.__hideRightSideMenu();
	    		ctx.findViewById(R.id.rightsidemenu_cancel).setOnClickListener(null);
	    		ctx.findViewById(R.id.rightsidemenu_cancel2).setOnClickListener(null);
	    	}
		};
		ctx.findViewById(R.id.rightsidemenu_cancel).setOnClickListener(ocl); 
		ctx.findViewById(R.id.rightsidemenu_cancel2).setOnClickListener(ocl);
		
		// regenerate icons
		regen_imageviews(ctx,svResID);
	}
	
	public static void regen_imageviews_nth(Activity ctx, int n){
		regen_imageviews(ctx,n == 1 ? R.id.rightsidemenu1_sv : R.id.rightsidemenu2_sv);
	}
	
	/**
	 * Calls regenerate on every MyImageView inside the view, but only when F.api11above() returns
	 * false; otherwise it does nothing.
	 */
	public static void regen_imageviews(Activity ctx, int svResID){
		if( !F.api11above() ){
			ArrayList<View> imgs = LeafUI.getViewsByClass((ViewGroup)ctx.findViewById(svResID),MyImageView.class);
			if( imgs.size() > 0 ){
				for( View v : imgs ){
					((MyImageView)v).regenerate();
				}
			}
		}
	}
	
	public void hide(){
		_hide(ctx,svResID);
	}
	
	public void hide(boolean animate){
		_hide(ctx,svResID,animate);
	}
		
	public static void _hideAll(Activity ctx, boolean animate){
		_hide(ctx,R.id.rightsidemenu1_sv,animate);
		_hide(ctx,R.id.rightsidemenu2_sv,animate);
	}
	
	public static void _hide(Activity ctx, int svResID){
		_hide(ctx,svResID,true);
	}
	
	public static void _hide(Activity ctx, int svResID, boolean animate){
		if( ctx == null ){
			return;
		}
		View sv = ctx.findViewById(svResID);
		if( sv == null ){
			return;
		}
    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)sv.getLayoutParams();
    	int w = LeafUI.convertDpToPx(ctx, getWidthDp(ctx));
    	// An already closed menu returns early, leaving the cancel views and their listeners
    	// untouched.
    	if( rlp.rightMargin == -w ){
    		return;
    	}
    	if( !animate || !F.api11above() ){
    		rlp.rightMargin = -w;
    		sv.setLayoutParams(rlp);
    	} else {
    		// For example, with margin 0 and w 600, the view starts 600 px left of its closed
    		// position and slides right off screen.
    		int from = Math.abs(-w-rlp.rightMargin);
    		rlp.rightMargin = -w;
    		sv.setLayoutParams(rlp);
    		TranslateAnimation ta = new TranslateAnimation(-from,0,0,0);
    		ta.setInterpolator(new DecelerateInterpolator());
    		ta.setDuration(350);
    		sv.clearAnimation();
    		sv.startAnimation(ta);
    	}

		ctx.findViewById(R.id.rightsidemenu_cancel).setVisibility(View.GONE);
		ctx.findViewById(R.id.rightsidemenu_cancel).setOnClickListener(null);
		ctx.findViewById(R.id.rightsidemenu_cancel2).setVisibility(View.GONE);
		ctx.findViewById(R.id.rightsidemenu_cancel2).setOnClickListener(null);

		// This mirrors the regeneration in _show: images are recycled on hide only when
		// F.api11above() is false.
		if( !F.api11above() ){
			ArrayList<View> imgs = LeafUI.getViewsByClass((ViewGroup)ctx.findViewById(svResID),MyImageView.class);
			if( imgs.size() > 0 ){
				for( View v : imgs ){
					((MyImageView)v).recycle();
				}
			}
		}
	}
	
	/**
	 * Only the first item with a matching title is replaced; with no match the list stays
	 * unchanged.
	 */
	public void replaceItem(String title, RightSideMenuItem rsmi){
		int idx = 0;
		for( RightSideMenuItem rsmi2 : items ){
			if( rsmi2.title.equals(title) ){
				items.set(idx, rsmi);
				break;
			}
			idx++;
		}
	}
	
	public RightSideMenuItem getItem(String title){
		for( RightSideMenuItem rsmi : items ){
			if( rsmi.title.equals(title) ){
				return rsmi;
			}
		}
		return null;
	}
	
	public void removeAllItems(){
		items = new ArrayList<RightSideMenuItem>();
	}
	
	public void removeAllItemsWithTag(String tag){
		ArrayList<RightSideMenuItem> temp = new ArrayList<RightSideMenuItem>();
		for( RightSideMenuItem rsmi : items ){
			if( rsmi.tag != null && rsmi.tag.equals(tag) ){
				temp.add(rsmi);
			}
		}
		for( RightSideMenuItem rsmi : temp ){
			items.remove(rsmi);
		}
	}
	
	/**
	 * Counts children of the menu layout that carry a non-null view tag. It returns 0 when the
	 * layout is not found.
	 */
	public int getManuallyAddedItemCount(){
		LinearLayout parent = (LinearLayout)ctx.findViewById(parentResID);
		if( parent == null ){
			return 0;
		}
		int ct = 0;
		if( parent.getChildCount() > 0 ){
			for( int i=0; i<parent.getChildCount(); i++ ){
				if( parent.getChildAt(i).getTag() != null ){
					ct++;
				}
			}
		}
		return ct;
	}
	
	public void updateMenu() { updateMenu(false); }
	
	/**
	 * Clears the layout and re-adds an optional title row, then one view per item in list order.
	 * regen scans the LinearLayout, not the ScrollView.
	 */
	public void updateMenu(boolean regen){
		updateCount++;
		
		LinearLayout parent = (LinearLayout)ctx.findViewById(parentResID);
		if( parent == null ){
			return;
		}
		parent.removeAllViews();
		
		if( title != null && title.length() > 0 ){
			View v = LayoutInflater.from(ctx.getBaseContext()).
				inflate(R.layout.infl_darkgray_title_textview,parent,false);
			TextView tv = (TextView)v.findViewById(R.id.text);
			tv.setText(title);
			parent.addView(v);
		}
		for( RightSideMenuItem rsmi : items ){
			parent.addView(rsmi.toView(ctx,parent,updateCount));
		}
		
		if( regen ){
			regen_imageviews(ctx,parentResID);
		}
	}
}
