/*
 * A ScrollView that turns changes in scroll position into callbacks. A listener gets every offset,
 * and runnables fire once when the content reaches or nears its bottom or comes back to the top.
 * onScrollChanged handles all of this, and onSizeChanged reruns it so that a resize is judged like
 * a scroll. When enabled, the same pass also regenerates or recycles MyImageView children and
 * tells GifMovieView children whether they lie near the viewport. Turning scrolling off stops
 * touch handling and the edge callbacks, but not the image pass.
 */
package com.leaf.common.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.leaf.common.LeafUI;

import java.util.ArrayList;

public class MyScrollView extends ScrollView {

	private Runnable scrolledBottomRunnable, scrolledTopRunnable;
	private boolean scrolledBottomRunnableEnabled = true,
			scrolledTopRunnableEnabled = true;
	private Runnable almostScrolledBottomRunnable;
	private boolean hideNonVisibleImages = false;
	Runnable sizeChangedRunnable;
	int svHeight = 0;
	/**
	 * Extra margin in pixels added above and below the viewport by isViewInVisibleRange.
	 */
	int loosePx = 0;
	/**
	 * -1 means the screen position is not yet measured; getSvTop fills it once and reuses it after
	 * that.
	 */
	int svTop = -1;
	private boolean enableScrolling = true;

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSizeChangedListener(Runnable runnable) {
		sizeChangedRunnable = runnable;
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	public void setHideNonVisibleImages(boolean hideNonVisibleImages) {
		this.hideNonVisibleImages = hideNonVisibleImages;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedRunnable != null)
			sizeChangedRunnable.run();
		// Running the scroll logic with zero offsets re-checks the edges and image visibility
		// after a resize, because the content may now fit differently.
		onScrollChanged(0, 0, 0, 0);
	}

	public boolean isEnableScrolling() {
		return enableScrolling;
	}

	public void setEnableScrolling(boolean enableScrolling) {
		this.enableScrolling = enableScrolling;
	}

	public void scrollToTop() {
		scrollToTop(false);
	}

	public void scrollToTop(final boolean forceRefresh) {
		// Posting defers the scroll to the message queue, so it runs after any pending layout.
		post(new Runnable() {
			@Override
			public void run() {
				if (forceRefresh) {
					// Scrolling 2 px down and then, in a later post, back to 0 gives two scroll
					// changes even when already at the top. The first clears dontDetectTop, so the
					// second can fire the top runnable again.
					scrollTo(0, getScrollY() + 2);
					post(new Runnable() {
						@Override
						public void run() {
							MyScrollView.this.scrollTo(0, 0);
						}
					});
				} else
					fullScroll(View.FOCUS_UP);
			}
		});
	}

	public void scrollToView(final View view) {
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(0, view.getTop());
			}
		});
	}

	public void scrollToTag(String tag) {
		// Only the first view with the tag is used; if none is found, nothing happens.
		ArrayList<View> list = LeafUI.getViewsByTag(this, tag);
		if (list != null && list.size() > 0)
			scrollToView(list.get(0));
	}

	public void scrollToBottom() {
		post(new Runnable() {
			@Override
			public void run() {
				fullScroll(View.FOCUS_DOWN);
			}
		});

	}

	private ScrollChangeListener scrollChangeListener;

	public void setScrollChangeListener(ScrollChangeListener listener) {
		this.scrollChangeListener = listener;
	}

	public interface ScrollChangeListener {
		public void scrollChanged(int x, int y);
	}

	public boolean atBottom = false;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (getChildCount() == 0)
			return;
		try {
			if (scrollChangeListener != null)
				scrollChangeListener.scrollChanged(l, t);
		} catch (Exception e) {
		}

		// The last child's bottom marks the end of the content, so diff is the number of content
		// pixels below the viewport. For example, a bottom of 2000, a height of 800 and a scrollY
		// of 1000 give a diff of 200.
		View view = getChildAt(getChildCount() - 1);
		if (isEnableScrolling()) {
			int diff = (view.getBottom() - (getHeight() + getScrollY()));
			// The almost-bottom runnable fires once diff is 250 or less and is also gated by the
			// bottom-enabled flag. Both blocks share atBottom, which resets once diff passes the
			// threshold; this works because the setters keep at most one of the two runnables
			// non-null.
			if (scrolledBottomRunnableEnabled && almostScrolledBottomRunnable != null) {
				if (diff <= 250) {
					if (!atBottom) {
						atBottom = true;
						if (almostScrolledBottomRunnable != null) {
							almostScrolledBottomRunnable.run();
						}
					}
				} else
					atBottom = false;
			}
			if (scrolledBottomRunnableEnabled && scrolledBottomRunnable != null) {
				if (diff <= 0) {
					if (!atBottom) {
						atBottom = true;
						if (scrolledBottomRunnable != null) {
							scrolledBottomRunnable.run();
						}
					}
				} else
					atBottom = false;
			}

			// dontDetectTop starts true, so sitting at 0 initially fires nothing; the top runnable
			// fires only after leaving 0 and returning.
			if (getScrollY() == 0) {
				if (!dontDetectTop) {
					if (scrolledTopRunnableEnabled) {
						if (scrolledTopRunnable != null)
							scrolledTopRunnable.run();
					}
					dontDetectTop = true;
				}
			} else
				dontDetectTop = false;
		}
		if (hideNonVisibleImages) {
			// Child 0 must be a ViewGroup for this cast.
			ViewGroup layout = (ViewGroup) getChildAt(0);
			if (layout.getChildCount() == 0)
				return;
			ArrayList<View> imageViews = LeafUI.getViewsByClass(layout,
					MyImageView.class);
			if (imageViews != null && imageViews.size() > 0) {
				for (View v : imageViews) {
					MyImageView imageView = (MyImageView) v;
					if (imageView.canRegenerate
							&& v.getVisibility() != View.GONE)
						if (isViewInVisibleRange(imageView)) {
							imageView.regenerate();
						} else {
							imageView.recycle();
						}
				}
			}
			// GIF views are checked only when this flag is set, and only those with a movieFile.
			if (checkGifMovieView) {
				ArrayList<View> moviesViews = LeafUI.getViewsByClass(layout,
						GifMovieView.class);
				if (moviesViews != null && moviesViews.size() > 0) {
					for (View v : moviesViews) {
						GifMovieView movieView = (GifMovieView) v;
						if (movieView.movieFile != null
								&& v.getVisibility() != View.GONE)
						{
							if (isViewInVisibleRange(movieView))
								movieView.inVisibleRange();
							else {
								movieView.notInVisibleRange();
							}
						}
					}
				}
			}
		}
	}

	public boolean checkGifMovieView = false;

	private int getSvTop() {
		if (svTop != -1)
			return svTop;
		int location[] = { 0, 0 };
		getLocationOnScreen(location);
		svTop = location[1];
		return svTop;
	}

	public boolean isViewInVisibleRange(View view) {
		int location[] = { 0, 0 };
		view.getLocationOnScreen(location);
		int viewHeight = view.getHeight();
		int viewTop = location[1];

		svHeight = getHeight();

		// Example: with a height of 900 on Honeycomb or later, loosePx is 600, so a view counts as
		// visible if its bottom is below svTop-600 and its top is above svTop+1500.
		loosePx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? svHeight / 3 * 2
				: svHeight / 3;

		return viewHeight + viewTop > getSvTop() - loosePx
				&& viewTop < getSvTop() + svHeight + loosePx;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With scrolling off, returning false on ACTION_DOWN means this view does not claim the
		// gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (isEnableScrolling())
				return super.onTouchEvent(ev);
			else
				return isEnableScrolling();
		} else
			return super.onTouchEvent(ev);
	}

	boolean dontDetectTop = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting lets children receive every touch while scrolling is off.
		if (isEnableScrolling())
			return super.onInterceptTouchEvent(ev);
		else
			return false;

	}

	public void setScrolledBottomRunnableEnabled(
			boolean scrolledBottomRunnableEnabled) {
		this.scrolledBottomRunnableEnabled = scrolledBottomRunnableEnabled;
	}

	public void setScrolledTopRunnableEnabled(
			boolean scrolledTopRunnableEnabled) {
		this.scrolledTopRunnableEnabled = scrolledTopRunnableEnabled;
	}

	/**
	 * Setting one bottom runnable clears the other, which keeps the shared atBottom flag
	 * consistent.
	 */
	public void setAlmostScrolledBottomRunnable(Runnable runnable) {
		almostScrolledBottomRunnable = runnable;
		scrolledBottomRunnable = null;
	}

	public void setScrolledBottomRunnable(Runnable runnable) {
		scrolledBottomRunnable = runnable;
		almostScrolledBottomRunnable = null;
	}

	public void setScrolledTopRunnable(Runnable runnable) {
		scrolledTopRunnable = runnable;
	}
}
