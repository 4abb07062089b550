/*
 * Builds a minimal screen on the shared activity base: onCreate sets the layout, title and a top
 * button, then defers to setupPage through __delaySetupPage, which creates the right-side menu the
 * button toggles and places a centered text in the main content.
 */
package com.leaf.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.util.RightSideMenu;
import com.leaf.appsdk.R;

public class SampleActivity extends LeafActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_linearlayout);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.app_name);
		
		__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
			public void onClick(View v) {
				rightmenu.toggle();
			}
		});
		
		__delaySetupPage();
	}
	
	protected void setupPage() {
		// rightmenu is only assigned here, so the top button's listener relies on this delayed
		// setup having run.
		rightmenu = new RightSideMenu(1, this);
		rightmenu.addItem(new RightSideMenuItem(getString(R.string.newchat), R.drawable.icon_add_fat,
			new View.OnClickListener() {
				public void onClick(View v) {
					rightmenu.hide();
				}
			}
		));
		rightmenu.updateMenu();
		
		__addCenterTextView((ViewGroup)findViewById(R.id.mainContent), "Content Here");
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override 
	public void onBackPressed() {
		// A false result means the press was already handled, so the default back handling is
		// skipped.
		if (!__onBackPressedBehaviors()) return;
        
        super.onBackPressed();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
