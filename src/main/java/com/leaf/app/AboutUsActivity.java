/*
 * Fills the about screen: a version line read from the build config, a description rendered as
 * HTML with tappable links, and a powered-by line shown only when the package name is outside the
 * com.leaf.app prefix. All work happens in onCreate, and setupPage, reached later through
 * __delaySetupPage, does nothing.
 */
package com.leaf.app;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

public class AboutUsActivity extends LeafActivity {
	// ========================================================================================================================
	// MAIN
	// ========================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_aboutus);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle("");
		((TextView) findViewById(R.id.text)).setText("Version " + F.getBuildConfigValue(ctx, "VERSION_NAME"));

		TextView aboutTv = (TextView) findViewById(R.id.about_app_tv);
		String s = getString(R.string.about_app_desc);
		// The description resource may contain the literal token termsurl, and every occurrence
		// becomes the policy URL, so an anchor in the text can point at it.
		s = s.replace("termsurl", getString(R.string.appspecific_tnc_privacy_policy_url));
		// Html.fromHtml collapses plain newlines, so each one is turned into a br tag to keep the
		// resource's line breaks.
		s = s.replace("\n", "<br>");

		// The overload that takes flags exists only from API 24, so older devices use the
		// one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			aboutTv.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
		} else {
			aboutTv.setText(Html.fromHtml(s));
		}
		// Without this movement method, anchors in the parsed HTML are drawn but do not respond to
		// taps.
		aboutTv.setMovementMethod(LinkMovementMethod.getInstance());

        // if about_app_desc is empty
        if (getString(R.string.about_app_desc).length() == 0) {
            // An empty description leaves nothing to tap, so fixed text is shown instead and the
            // whole view opens the policy URL.
            aboutTv.setText("Service Terms & Privacy Policy");
            aboutTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeafUtility.openExternalURL(ctx, getString(R.string.appspecific_tnc_privacy_policy_url));
                }
            });
        }

		// Powered by
		TextView poweredbyTv = (TextView) findViewById(R.id.poweredby_tv);
		// Builds whose package starts with com.leaf.app hide the line; any other package shows it
		// bold, and tapping it opens an external page.
		if (ctx.getPackageName().startsWith("com.leaf.app")) {
			poweredbyTv.setVisibility(View.GONE);

		}

		else {
			poweredbyTv.setVisibility(View.VISIBLE);
			LeafUI.textviewMakeBold(poweredbyTv, "Example Neighbourhood Hub");

			poweredbyTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LeafUtility.openExternalURL(ctx, "http://vendor.example");
				}
			});
		}

		__delaySetupPage();
	}

	@Override
	protected void setupPage() {

	}
	// ========================================================================================================================

}
