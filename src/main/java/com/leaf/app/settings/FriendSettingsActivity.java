/*
 * Shows two switches for friend behaviour, each backed by a server call and a local setting. Both
 * read their starting state from the local settings, where "1" means on. A change calls the
 * matching API method, and saves the new value locally only on success. On failure the box is
 * flipped back, and the checkbox tag tells the listener to ignore that programmatic flip.
 */
package com.leaf.app.settings;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.appsdk.R;
import com.leaf.common.uiobject.CheckBoxFormItem;

public class FriendSettingsActivity extends LeafActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linearlayout);
		
		__setSideMenuAndBackBtn(false, true); //no side menu, show nav back button
		
		__setupWindowTitle(R.string.friend_settings);
		__delaySetupPage();
	}
	
	@Override
	protected void setupPage(){
		LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		
		OnCheckedChangeListener changeListener = new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton chkbox, final boolean isChecked) {
				// A non-null tag marks the revert set by doOnError. It is cleared and skipped so
				// the undo does not send another request.
				if(chkbox.getTag()!=null){
					chkbox.setTag(null);
					return;
				}
				Runnable doOnSuccess = new Runnable(){
					@Override
					public void run() {
						DB.saveMySettings(ctx, "auto_add_contact", isChecked?"1":"0");
					}};
				Runnable doOnError = new Runnable(){
					@Override
					public void run() {
						// The tag must be set before setChecked, because setChecked fires this
						// listener at once.
						chkbox.setTag("reset");
						chkbox.setChecked(!isChecked);
					}};
				API.setAutoAddContactsAsFriend(ctx, isChecked, doOnSuccess, doOnError);
			}};
		ll.addView(new CheckBoxFormItem(
				ctx, ll, getString(R.string.auto_add_friends), 
				getString(R.string.auto_add_friends_desc),
				DB.getSettings(ctx, "auto_add_contact").equals("1"),
				changeListener).toView());
		
		OnCheckedChangeListener changeListener2 = new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton chkbox, final boolean isChecked) {
				// Same revert guard as the first switch, applied to the auto_accept_contact
				// setting.
				if(chkbox.getTag()!=null){
					chkbox.setTag(null);
					return;
				}
				Runnable doOnSuccess = new Runnable(){
					@Override
					public void run() {
						DB.saveMySettings(ctx, "auto_accept_contact", isChecked?"1":"0");
					}};
				Runnable doOnError = new Runnable(){
					@Override
					public void run() {
						chkbox.setTag("reset");
						chkbox.setChecked(!isChecked);
					}};
				API.setAutoAcceptContactsAsFriend(ctx, isChecked, doOnSuccess, doOnError);
			}};
		ll.addView(new CheckBoxFormItem(
				ctx, ll, getString(R.string.allow_others_to_add), 
				getString(R.string.allow_others_to_add_desc),
				DB.getSettings(ctx, "auto_accept_contact").equals("1"),
				changeListener2).toView());
		
		
	}

	@Override
    public void onResume(){
        super.onResume();
    }

    @Override 
	public void onBackPressed() {
    	if(!__onBackPressedBehaviors()) return;
    	super.onBackPressed();
    }

	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}
