/*
 * Lets the user pick which friends receive their emergency alerts, then sends the choice to the
 * server. Once settings are refreshed, setupPage loads the saved recipient ids into panic_to and
 * lists every friend from the local users table as a checkable row. Ticking and unticking rows
 * edits panic_to in memory, and the title shows the running count. The top button posts the list,
 * and only on success writes it back to Settings and the local DB. Both a successful save and the
 * back key continue to EmailContactActivity; going back does not save.
 */
package com.leaf.app.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

public class EmergencyContactActivity extends LeafActivity {
	
	/**
	 * Selected recipient user ids as strings, parsed from Settings.panicpushto; checkbox listeners
	 * edit it and the save handler joins it. Null until setupPage runs.
	 */
	private ArrayList<String> panic_to;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of 0 for the feature flag closes the screen before any layout is set.
		if(Settings.enable_emergency==0){
			finish();
			return;
		}
		setContentView(R.layout.layout_emergencycontact);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.emergency_contacts));
		// setupPage runs only after settings are refreshed, so panicpushto, friends and maxpanicto
		// are current when the list is built.
		__refreshSettingsBeforeDisplayUI(new Runnable(){
			@Override
			public void run() {
				setupPage();
			}});	
	}
	
	@Override
	protected void setupPage(){
		((View)findViewById(R.id.bluebox)).setVisibility(View.VISIBLE);
		// Fresh copy of the stored list for this visit; nothing is written back unless the server
		// accepts the update.
		panic_to = LeafUtility.splitStringToArrayList(Settings.panicpushto);
		
		if(Settings.friends.length()>0){
			((View)findViewById(R.id.nofriendLL)).setVisibility(View.GONE);
			__setupTopTextButton(1, getString(R.string.next_nosymbol), new OnClickListener(){
				@Override
				public void onClick(View v) {
					__showLoadingIndicator(false);
					// Sends the current in-memory selection, which may be empty if every box is
					// unticked.
					String params = "panicto="+LeafUtility.joinList(panic_to);
					API.postAsync(ctx, "emergency/update-panic-to.php", params, new API.APIResponseHandler(){
						@Override
						public void processResponse(API.APIResponse response){
							if(ctx==null)return;
							__hideLoadingIndicator();
							if(response.ok()){
								// The local setting changes only after the server confirms. On an
								// error status the selection stays on screen unsaved, so the user
								// can adjust and retry.
								Settings.panicpushto = LeafUtility.joinList(panic_to);
								DB.saveMySettings(ctx, "panicpushto", Settings.panicpushto);
								LeafUtility.toast(ctx, R.string.saved);
								
								myfinish();
							}
							else if(response.statusCode(-2)){
								LeafUI.showMessageBox(ctx, getString(R.string.sorry), String.format(getString(R.string.max_ppl_exceeded), ""+Settings.maxpanicto), null);
							}
							else if(response.statusCode(-3)){ //must be friend
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.emergencycontact_must_be_friend, null);
							}
							else{
								response.popupError(ctx);
							}
						}
					});
				}});
			
			DB db = DB.getInstance(ctx);
			Cursor cursor;
			try{
				db.beginTransaction(false);
				
				LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
				// The friend id list is spliced directly into the IN clause. Rows sort
				// case-insensitively by contact_name when it is non-empty, otherwise by name, the
				// same choice used for the label below.
				cursor = db.rawQuery("SELECT * FROM users WHERE userid IN ("+Settings.friends+") ORDER BY case when contact_name <> '' THEN LOWER(contact_name) ELSE LOWER(name) END ASC");
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()){
						int userid = cursor.getInt(cursor.getColumnIndex("userid"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
			        	String contact_name = cursor.getString(cursor.getColumnIndex("contact_name"));
			        	if(contact_name.length()>0){
			        		name = contact_name;
			        	}
						addUserView(name, userid, ll);
						cursor.moveToNext();
					}
				}
				cursor.close();

				db.setTransactionSuccessful();
			}finally{
				// Runs even if the query throws, so the transaction is never left open.
				db.endTransaction();
			}
			
			// Sets the initial count in the title, e.g. "(2/5)" with two saved recipients and a
			// limit of 5.
			selected_users_changed();
		}
		else{
			((View)findViewById(R.id.nofriendLL)).setVisibility(View.VISIBLE);
			findViewById(R.id.nofriendbtn).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					F.openActivity(ctx, AddFriendActivity.class);
					finish();
				}});
		}
	}

	/**
	 * Builds one friend row with a visible checkbox tagged with the userid. The tag's toString
	 * form is what is compared against the string entries in panic_to.
	 */
	private void addUserView(String name, final int userid, ViewGroup parentView){
		TextAndThumbnailView taatv = new TextAndThumbnailView(ctx, parentView);
		taatv.getLeftImageView().setupProfilePhoto(userid);
		taatv.setBorderBtm(true);
		taatv.setCenterText(name);
		final View v = taatv.toView();
		// Tapping anywhere on the row clicks the checkbox, so both go through the same listener
		// and limit check.
		v.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				((CheckBox)v.findViewById(R.id.checkbox)).performClick();
			}
			
		});
    	
    	final CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
    	checkbox.setVisibility(View.VISIBLE);
    	checkbox.setTag(userid);
    	checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				String tag = view.getTag().toString();
				if(isChecked){
					// users already in the list do not count against the limit again
					if(!panic_to.contains(tag) && panic_to.size()>=Settings.maxpanicto){
						// Unticking here fires the listener again with isChecked false. remove
						// then finds nothing to drop, and the title is redrawn unchanged.
						view.setChecked(false);
						LeafUI.showMessageBox(ctx, getString(R.string.sorry), String.format(getString(R.string.max_ppl_exceeded), ""+Settings.maxpanicto), null);
						return;
					}
					if(!panic_to.contains(tag)){
						panic_to.add(tag);
					}
				}
				else{
					panic_to.remove(tag);
				}
				F.log("selected_uids="+panic_to);
				
				selected_users_changed();
			}});
    	// The listener is attached before this setChecked, so it fires; the id is already in
    	// panic_to, so nothing is added. Each pre-selected row is inserted at index 1, so for
    	// saved friends A then B in sort order, B ends up above A.
    	if(panic_to.contains(userid+"")){
			checkbox.setChecked(true);
			parentView.addView(v, 1);
    	}
    	else parentView.addView(v);
	}
	
	private void selected_users_changed(){
		__updateWindowTitle(getString(R.string.emergency_contacts)+" ("+panic_to.size()+"/"+Settings.maxpanicto+")");
	}
	
	@Override
    public void onResume(){
        super.onResume();
    }

    @Override 
	public void onBackPressed() {
    	myfinish();
    }
    
    /**
     * Moves on to EmailContactActivity and closes this screen, whether or not anything was saved.
     */
    private void myfinish(){
    	F.openActivity(ctx, EmailContactActivity.class);
    	finish();
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}
