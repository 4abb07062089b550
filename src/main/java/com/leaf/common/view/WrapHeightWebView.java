/*
 * A WebView set up to show HTML fragments that fit the screen width. Every constructor runs the
 * same settings in init. setHtml wraps the given markup in a head made for the device width.
 * Multi-touch gestures are kept from being taken by a parent view.
 */
package com.leaf.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.leaf.common.LeafUtility;

/**
 * In this web view:
 * <ul>
 * <li>The top-most directive is the width will match the screen and auto-expand
 * to fill all the contents.
 * 
 */
public class WrapHeightWebView extends WebView {

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public WrapHeightWebView(Context context) {
		super(context);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public WrapHeightWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public WrapHeightWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);
		getSettings().setLoadsImagesAutomatically(true);
		getSettings().setGeolocationEnabled(false);
		getSettings().setNeedInitialFocus(false);
		getSettings().setSaveFormData(false);
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		if (LeafUtility.apiAtLeast(11)) {
			getSettings().setDisplayZoomControls(false);
		}
	}

	/**
	 * The head sets the viewport to the device width and caps tables and images at 100% width, so
	 * they don't overflow sideways. The markup then loads with an empty base URL.
	 */
	public void setHtml(String html) {
		String mimeType = "text/html";
		String encoding = "UTF-8";
		String head = "<head>";
		head += "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />";
		head += "<style type=\"text/css\">";
		head += "table { max-width: 100%; } ";
		head += "img { max-width : 100% } ";
		head += "</style>";
		head += "</head>";
		html = head + html;
		loadDataWithBaseURL("", html, mimeType, encoding, "");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Two or more pointers means a pinch; single touches leave interception to the parent as
		// usual.
		if (event.getPointerCount() > 1) {
			// Disallow ScrollView to intercept touch events.
			requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
}
