/*
 * Shows the URL from the intent extra "theurl" in an AdvancedWebView and receives its page events
 * as the view's listener. onCreate checks the URL, hands PDF URLs to an external viewer, reads
 * display options from other extras and defers the web view setup to setupPage. The page callbacks
 * keep the title and loading indicator in step, react to an allowlandscape marker in the URL,
 * inject JavaScript after each load when asked, and show a retry button on errors. Back presses
 * are timestamped so onPageStarted can spot the initial URL reloading right after back and close
 * the activity.
 */
package com.leaf.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.WebViewUtils;
import com.leaf.appsdk.R;

import im.delight.android.webview.AdvancedWebView;

public class WebBrowserActivity extends LeafActivity implements AdvancedWebView.Listener {
	protected String url;
	/**
	 * The URL the activity was opened with; onPageStarted compares each starting page against it,
	 * while url follows whichever page last started.
	 */
	protected String initialUrl;
	protected AdvancedWebView webview;
	private boolean hideActionBarButton = false, hideActionBarQuitButton = false, hideActionBarBackButton = false;
	private String jsToInject;
	/**
	 * When true, the web view is made invisible at each page start and visible again one second
	 * after the page finishes.
	 */
	private boolean hideWebviewWhenLoading = false;
	private int loadUrlCount = 0;
	/**
	 * Time of the last back press and a count of initial-URL page starts that came within 500 ms
	 * of one; see onPageStarted.
	 */
	private long backPressedMillis = 0;
	private int exitLoopFlag = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview);
		
		url = getIntent().getStringExtra("theurl");
		// With no URL there is nothing to show, so the activity closes; the return keeps the rest
		// of onCreate from running.
		if (null == url || url.length()==0) {
			finish();
			return;
		}
		
		//hanya untuk PDF biar dibuka di PDF Viewer saja
        if (url.toLowerCase().endsWith(".pdf")) {
			F.log("WebBrowserActivity init redirect to pdfviewer. url="+url);
			F.openExternalURLOrPDF(ctx, url);
			finish();
			return;
		}
		if (F.getDefaultSharedPreferences(ctx).getString("notification_bill", "").equals("notify")) {
			F.getDefaultSharedPreferences(ctx).edit().putString("notification_bill", "").apply();
		}
		initialUrl = url;
		F.log("WebBrowserActivity init url="+url);
		
		jsToInject = getIntent().getStringExtra("inject_js_onload");
		// Any script, even an empty one, turns on hiding while pages load.
		if (null != jsToInject) hideWebviewWhenLoading = true;
		
		hideActionBarButton = getIntent().getBooleanExtra("no_action_bar_button", false);
		hideActionBarQuitButton = getIntent().getBooleanExtra("no_action_bar_quit_button", false);
		hideActionBarBackButton = getIntent().getBooleanExtra("no_action_bar_back_button", false);
		
		String title = getString(R.string.loading);
		String customTitle = getIntent().getStringExtra("title");
		if (null != customTitle && 0 < customTitle.length()) title = customTitle;
		
		__setSideMenuAndBackBtn(false, false, !hideActionBarBackButton);
		__setupWindowTitle(title);

		webview = (AdvancedWebView) findViewById(R.id.webview);
		// API 19 and up use a hardware layer and API 11 to 18 a software layer; older versions
		// keep the default, since setLayerType only exists from API 11.
		if (Build.VERSION.SDK_INT >= 19) {
			webview.setLayerType(View.LAYER_TYPE_HARDWARE, null); 
		} else if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 19) { 
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}
		
		__delaySetupPage();
	}
	
	protected void setupPage() {
		if (!hideActionBarQuitButton) {
			__setupTopImageButton(1, R.drawable.icon_exit, 
					new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					}
			);
		}
		
        if (!hideActionBarButton) {
        	__setupTopImageButton(2, R.drawable.extra_button, 
					new View.OnClickListener() {
						public void onClick(View v) {
							rightmenu.toggle();
						}
					}
			);
        
	        // The menu and its refresh item exist only when the extra button is shown; refresh
	        // clears the cache before reloading so the page is fetched again.
	        rightmenu = new RightSideMenu(1, this);
	    		rightmenu.addItem(new RightSideMenuItem(getString(R.string.refresh), R.drawable.icon_retry,
	    			new View.OnClickListener() {
	    				public void onClick(View v) {
	    					webview.clearCache(true);
	    					webview.reload();
	    					rightmenu.hide();
	    				}
	    			}
	        ));
	        rightmenu.updateMenu();
        }
        
        // Routes URL override decisions to myShouldOverrideUrlLoading so a subclass can take over
        // particular links.
        WebViewUtils.initializeWebviewWithStandardSettings(ctx, webview, new WebViewUtils.MyShouldOverrideUrlLoading() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return myShouldOverrideUrlLoading(view, url);
			}
		}, null);
		
		// The listener is attached before loadUrl so the first page's start and finish reach this
		// activity.
		webview.setListener(this, this);
		webview.loadUrl(url);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		webview.onResume();
	}
	
	@Override
	protected void onPause() {
		webview.onPause();
		super.onPause();
	}
	
	@Override 
	protected void onDestroy() {
		// webview is still null when onCreate finished early for an empty or PDF URL.
		if (null != webview) webview.onDestroy();
		super.onDestroy();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		webview.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override 
	public void onBackPressed() {
		// Recorded before the base behaviours run, so a page start caused by going back can be
		// timed against it.
		backPressedMillis = System.currentTimeMillis();
		if (!__onBackPressedBehaviors()) return;
		super.onBackPressed();
    }
	
	public void onPageStarted(String url, Bitmap favicon) {
		F.log("onPageStarted="+url);
		//cek allowlandscape
		if (url.contains("allowlandscape=yes") || url.contains(F.urlEncode("allowlandscape=yes"))) {
			dontForcePortrait = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if (url.contains("allowlandscape=no") || url.contains(F.urlEncode("allowlandscape=no"))) {
			dontForcePortrait = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Example: back is pressed at t=0 and the initial URL starts again at t=200 ms, so
		// exitLoopFlag becomes 1; a second such start within 500 ms of a back press makes it 2 and
		// the activity finishes. Starting any other URL resets the count.
		if (url.equals(initialUrl)) {
			if (0 < backPressedMillis) {
				if ((System.currentTimeMillis()-backPressedMillis) < 500) {
					exitLoopFlag++;
					if (1 < exitLoopFlag) {
						F.log("WebBrowserActivity exit from refresh loop!");
						finish();
						return;
				}
				}
			}
		} else {
			exitLoopFlag = 0;
		}
		
		// Updated only after the loop check, so a finish above leaves url unchanged.
		this.url = url;
		__showWindowTitleLoading(true);
		loadUrlCount++;
		if (hideWebviewWhenLoading) webview.setVisibility(View.INVISIBLE);
	}

	public void onPageFinished(String url) {
		F.log("onPageFinished="+url);
		__showWindowTitleLoading(false);
		

		if (null != jsToInject) {
			// The script runs after every finished page, not just the first, by loading it as a
			// javascript: URL into the page.
			webview.loadUrl("javascript:"+jsToInject);
		}
		
		final Runnable setTitleRunnable = 
			(null==webview.getTitle() ? null : (0 == webview.getTitle().length() || webview.getTitle().startsWith("http://") || webview.getTitle().startsWith("https://") ? null : new Runnable() { public void run() { __updateWindowTitle(webview.getTitle()); } }));

		// With hiding on, both showing the page and setting the title wait one second after the
		// finish.
		if (hideWebviewWhenLoading) handler.postDelayed(new Runnable() { public void run() { webview.setVisibility(View.VISIBLE); if (null != setTitleRunnable) setTitleRunnable.run(); } }, 1000);
		else if (null != setTitleRunnable) setTitleRunnable.run();
	}
	

	public void onPageError(int errorCode, String description, String failingUrl) {
		F.log("onPageError="+failingUrl+" ; errorCode="+errorCode+" ; description="+description);
		// Hiding stays on for the rest of the activity, so later loads, including the retry
		// reload, also stay hidden until a second after they finish.
		hideWebviewWhenLoading = true;
		webview.setVisibility(View.INVISIBLE);
		__showWindowTitleLoading(false);
		__showCenterButton(new Runnable() { 
			public void run() {
				webview.reload();
			}
		});
	}
	
	public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
	}
	

	public void onExternalPageRequest(String url) {
		F.log("onExternalPageRequest="+url);
	}
	
	/**
	 * Returning false lets the web view load the URL itself; subclasses can override this to
	 * intercept links.
	 */
	protected boolean myShouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
