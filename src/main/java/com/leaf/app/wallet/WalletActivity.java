/*
 * Builds a wallet menu in the shared linear layout. Its first row shows the points balance from DB
 * and opens LeafPointsActivity. When F.isAdmin is true, a second row opens StoresActivity. The
 * points row is kept in a field so onResume can rewrite its balance.
 */
package com.leaf.app.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.store.StoresActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

public class WalletActivity extends LeafActivity 
{
	/**
	 * Null until setupPage builds the row, which is why onResume checks it before use.
	 */
	TextAndThumbnailView coinTTI;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.wallet);
        
        __delaySetupPage();
    }
    
	@Override
    protected void setupPage() 
    {
		LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		// Clearing first keeps a repeated setupPage call from adding duplicate rows.
		ll.removeAllViews();
		
		int space = LeafUI.convertDpToPx(ctx, 7);
		coinTTI = new TextAndThumbnailView(ctx, ll);
		coinTTI.getLeftImageView().setupResourcePhoto(R.drawable.icon_coin);
		coinTTI.getLeftImageView().setPadding(space, space, space, space);
		coinTTI.setCenterRightText(DB.getLeafPointsAvailable(ctx)+"");
		coinTTI.setCenterText(getString(R.string.leafpoints));
		coinTTI.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				F.openActivity(ctx, LeafPointsActivity.class);
			}
		});
		ll.addView(coinTTI.toView());
		
		// The store row is added only for admins, with its label as a literal string rather than a
		// resource.
		if(F.isAdmin())
		{
			TextAndThumbnailView tti = new TextAndThumbnailView(ctx, ll);
			tti.getLeftImageView().setupResourcePhoto(R.drawable.w8_store);
			tti.getLeftImageView().setPadding(space, space, space, space);
			tti.setCenterText("Community Store");
			tti.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					F.openActivity(ctx, StoresActivity.class);
				}
			});
			ll.addView(tti.toView());
		}
    }
	
	@Override
    public void onResume() 
    {
        super.onResume();
        
        if(resumeCount > 1)
        {            
			// The null check covers a resume that happens before setupPage has built the row.
			if(coinTTI != null)
				coinTTI.setCenterRightText(DB.getLeafPointsAvailable(ctx)+"").toView();
		}
    }
	
	@Override
    public void onBackPressed() 
	{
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
