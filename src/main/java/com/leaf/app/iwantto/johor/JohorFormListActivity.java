/*
 * Shows a fixed list of two tappable rows, each opening the in-app web browser on a different
 * digital form page. The whole page is built in onCreate with no network call or saved state, so
 * setupPage has nothing to do.
 */
package com.leaf.app.iwantto.johor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.WebBrowserActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.appsdk.R;

public class JohorFormListActivity extends LeafActivity {

	private LinearLayout mainContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linearlayout);
		mainContent = (LinearLayout) findViewById(R.id.mainContent);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle("Application Form");
		TextAndThumbnailView viewHolder = new TextAndThumbnailView(ctx, mainContent);
		viewHolder.setCenterText("Income Tax Submission Form");
		viewHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The browser screen reads its page address from the "theurl" extra and is told
				// through "no_action_bar_button" to hide its action bar button; the second row
				// differs only in its query string.
				Intent intent = new Intent(ctx, WebBrowserActivity.class);
				intent.putExtra("theurl", "https://cloud.digitalforms.example/web/digital-form.php?id_digital_form=2&johor");
				intent.putExtra("no_action_bar_button", true);
				startActivity(intent);
			}
		});
		mainContent.addView(viewHolder.toView());

		// Reusing the variable is fine because the first view was already added and keeps its own
		// listener.
		viewHolder = new TextAndThumbnailView(ctx, mainContent);
		viewHolder.setCenterText("Internet Application Form");
		viewHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, WebBrowserActivity.class);
				intent.putExtra("theurl", "https://cloud.digitalforms.example/web/digital-form.php?id_digital_form=2&johor&form2");
				intent.putExtra("no_action_bar_button", true);
				startActivity(intent);
			}
		});
		mainContent.addView(viewHolder.toView());
	}

	@Override
	protected void setupPage() {
	}

}
