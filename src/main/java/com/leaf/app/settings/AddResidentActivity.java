/*
 * Loads a cloud management web page inside a WebView, but only when the stored setting
 * "settings_show_add_new_resident" is exactly "1"; otherwise the activity closes at once. onCreate
 * sets up the layout and title and then defers page setup through __delaySetupPage. setupPage
 * configures the WebView, ties the title loading indicator to page progress, and loads the URL
 * after passing it through the cloud login URL helper.
 */
package com.leaf.app.settings;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;

public class AddResidentActivity extends LeafActivity {

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String showThisPage = DB.getSettings(ctx, "settings_show_add_new_resident");
		// Any value other than "1" finishes the activity before a layout is set or the WebView is
		// looked up.
		if(showThisPage.equals("1")==false){
			finish();
			return;
		}

		setContentView(R.layout.layout_webview);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.add_new_resident);

		webview = (WebView) findViewById(R.id.webview);

		__delaySetupPage();
	}

	@Override
	protected void setupPage() {
		webview.getSettings().setJavaScriptEnabled(true); // enable javascript
		webview.getSettings().setLoadsImagesAutomatically(true); //enable image

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Only a full load (100) hides the title loading indicator; every lower progress
				// value shows it.
				if (progress == 100) {
					__showWindowTitleLoading(false);
				} else {
					__showWindowTitleLoading(true);
				}
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every navigated link itself instead of
				// handing it to another app.
				return false;
			}
		});
		
		String loadUrl = F.CLOUD_URL(ctx)+"management.php?action=house&headerfooter=none&sidemenu=none&mode=existingmember";
		// The page URL is replaced by what getCloudAppLoginUrl returns, and only that result is
		// loaded.
		loadUrl = F.getCloudAppLoginUrl(ctx, loadUrl);
		webview.loadUrl (loadUrl);
	}

	@Override
	public void onResume() {
		super.onResume();

        if(resumeCount == 0){

        }else{

        }
	}

	@Override
	public void onBackPressed(){
		if(__onBackPressedBehaviors()==false){
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
