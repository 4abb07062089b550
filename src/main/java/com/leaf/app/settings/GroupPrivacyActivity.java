/*
 * Lets the user choose which of their groups they appear in privately. setupPage fetches the
 * server's private group ids into private_gids, then lists every group from the local groups table
 * with a checkbox. Ticked means not private. Toggling edits private_gids and sets edited. Save
 * posts the list and closes the screen, and back asks for confirmation while edits are unsaved.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupPrivacyActivity extends LeafActivity {
	
	/**
	 * True once any checkbox changes, false again after a successful save; onBackPressed reads it
	 * to decide whether to prompt.
	 */
	private boolean edited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linearlayout);
		
		__setSideMenuAndBackBtn(false, true); //no side menu, show nav back button
		
		__setupWindowTitle(R.string.privacy_in_groups);
		__delaySetupPage();
	}
	
	@Override
	protected void setupPage(){
		// Every row and the save button are built only after a successful fetch. Without one, the
		// page stays empty and save_private cannot be reached while private_gids is still null.
		API.postAsyncWithRetryButton(ctx, "user/get-group-privacy.php", null, new API.APIResponseHandler(){
			@Override
			public void processResponse(API.APIResponse response){
				if(ctx==null)return;

				if(response.ok()){

					LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
					__setupTopTextButton(1, getString(R.string.save), new OnClickListener(){
						@Override
						public void onClick(View v) {
							save_private();
						}});
					__addDarkGrayTextView(ll, R.string.group_privacy_desc);
					
					DB db = DB.getInstance(ctx);
					Cursor cursor;
					try{
						db.beginTransaction(false);
						
						JSONArray arr = response.obj.getJSONArray("private");
						private_gids = new ArrayList<String>();
						if(arr.length()>0){
							for(int i=0;i<arr.length();i++){
								// Ids are stored as strings so they can be compared with checkbox
								// tags converted by toString.
								private_gids.add(arr.getInt(i)+"");
							}
						}
						
						cursor = db.rawQuery("SELECT * FROM groups");
						if(cursor.getCount()>0){
							// Group thumbnails are 50dp, converted to pixels once for all rows.
							int ppdp = LeafUI.convertDpToPx(ctx, 50);
							cursor.moveToFirst();
							while (!cursor.isAfterLast()){
								int groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
							
								final TextAndThumbnailView gtv = new TextAndThumbnailView(ctx, ll);
								gtv.getLeftImageView().setupGroupPhoto(groupid, ppdp);
								gtv.setCenterText(cursor.getString(cursor.getColumnIndex("groupname")));
								gtv.setBorderBtm(true);
						    	
						    	final CheckBox checkbox = gtv.viewHolder.checkbox;
						    	checkbox.setVisibility(View.VISIBLE);
						    	// Starts ticked, and unticked only for groups the server listed as
						    	// private.
						    	checkbox.setChecked(true);
						    	if(private_gids!=null && private_gids.contains(groupid+"")){
						    		checkbox.setChecked(false);
						    	}
						    	// Tag and initial state are set before the listener is attached,
						    	// so building the list does not mark the page as edited.
						    	checkbox.setTag(groupid);
						    	checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
									@Override
									public void onCheckedChanged(CompoundButton chkbox, boolean isChecked) {
										if(chkbox.getTag()==null)return;
										edited = true;
										String groupid = chkbox.getTag().toString();
										if(isChecked==false){ //is private
											// The contains check keeps each id in the list at most
											// once. For example, ticking and unticking group 7
											// twice still leaves a single "7".
											if(!private_gids.contains(groupid))
												private_gids.add(groupid);
										}else{
											if(private_gids.contains(groupid)){
												private_gids.remove(groupid);
											}
										}
									}});
						    	
						    	// Tapping the row toggles the checkbox, which then runs the
						    	// listener above.
						    	gtv.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										checkbox.toggle();
									}});
								
						    	ll.addView(gtv.toView());
								cursor.moveToNext();
							}
						}
						cursor.close();

						db.setTransactionSuccessful();
					}catch (JSONException e) {
						e.printStackTrace();
					}finally{
						db.endTransaction();
					}
					
				}
			}
		});
	}
	
	/**
	 * Group ids currently marked private, as strings; filled by the fetch in setupPage.
	 */
	private ArrayList<String> private_gids;
	
	private void save_private(){
		__showLoadingIndicator(false);
		// Sends the full private list each time, not just the changes.
		String params = "private="+F.joinList(private_gids);
		API.postAsync(ctx, "user/save-group-privacy.php", params, new API.APIResponseHandler(){
			@Override
			public void processResponse(API.APIResponse response){
				if(ctx==null)return;
				__hideLoadingIndicator();
				if(response.ok()){
					edited = false;
					F.toast(ctx, R.string.saved);
					finish();
				}
				else{
					response.toastError(ctx);
				}
			}
		});
	}
	
	@Override
    public void onResume(){
        super.onResume();
    }

    @Override 
	public void onBackPressed() {
    	if(!__onBackPressedBehaviors()) return;
    	// With unsaved edits, Yes discards them and closes; No (a null listener) keeps the user on
    	// the page.
    	if(edited){
    		UI.showPrompt(
				ctx, 
				R.string.sorry, 
				R.string.unsaved_changes_confirm_exit,
				R.string.yes,
				R.string.no,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}},
				null);
    		return;
    	}
    	super.onBackPressed();
    }

	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}
