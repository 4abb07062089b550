/*
 * Shows a static introduction page for the news section. onCreate sets the layout, back button and
 * title, hides the main content and defers building the page. setupPage then fills the welcome
 * title, the HTML intro text and a header image, and wires the request button to a popup. Only
 * after all of that does it reveal the content, so the user never sees a half-filled page. Back
 * presses go through the shared back behaviours first.
 */
package com.leaf.app.news;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

public class IntroNewsActivity extends LeafActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        
        setContentView(R.layout.layout_intronews);
        
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.news);
        
		// === finish ====
        __hide(R.id.mainContent);
        
        __delaySetupPage();
	}
	 
	@Override
	protected void setupPage(){
		 int screenWidth = LeafUI.getScreenWidth(ctx);
		 // The header image spans the full screen width and is 250 dp tall, converted to pixels
		 // for the current screen density.
		 int imgHeight = LeafUI.convertDpToPx(ctx, 250);
		 
		 TextView titletv = (TextView) findViewById(R.id.titletv);
		 titletv.setText(String.format(getString(R.string.welcome_to_x), getString(R.string.app_name_full)));
		 
		 TextView content = (TextView) findViewById(R.id.content);
		 content.setText(Html.fromHtml(getString(R.string.intro_content)));
		 
		 MyImageView img = (MyImageView) findViewById(R.id.img);
		 img.setVisibility(View.VISIBLE);
		 img.blurOnPause = true;
		 img.sampleAdd = F.api11above() ? 0 : 2; 
		 img.setupResourcePhoto(R.drawable.intro_news, screenWidth, imgHeight);
		 
		 findViewById(R.id.requestbtn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				UI.showRequestCommunityPopup(ctx);
			}
		 });
		 // Reveals the content that onCreate hid, now that every view has been filled.
		 __show(R.id.mainContent);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// A false result from the shared back handling consumes the press, so the activity stays
		// open and super is not called.
		if(!__onBackPressedBehaviors()) return;
		
		super.onBackPressed();
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	
        
    }
	
}
