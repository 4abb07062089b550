/*
 * Shows a loyalty program screen whose content area, once setupPage runs, holds only the shared
 * placeholder text. onCreate sets the layout, the side menu and back button, and the title. The
 * content is built in setupPage, which this class never calls directly.
 */
package com.leaf.app.wallet;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.appsdk.R;

public class LoyaltyProgramActivity extends LeafActivity 
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.loyalty_program);
        
        __delaySetupPage();
    }
    
	@Override
    protected void setupPage() 
    {
		LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		// Clearing first means a repeated setupPage call leaves a single placeholder.
		ll.removeAllViews();
		__addNoneAtTheMomentTextView(ll);
    }
	
	@Override
    public void onResume() 
    {
        super.onResume();
        
        if(resumeCount > 1)
        {            
			
		}
    }
	
	@Override
    public void onBackPressed() 
	{
		// A false result from __onBackPressedBehaviors skips the default back handling.
		if(!__onBackPressedBehaviors())
			return;
		
		super.onBackPressed();
	}
	
	@Override
    public void onDestroy() 
    {
        super.onDestroy();
    }
}
