/*
 * Shows the resident's access cards, loaded from "resident/my-access-card.php", and lets the user
 * lock or unlock a card, edit its vehicle details, open its in/out records and filter the list by
 * group. onCreate sets the title, side menu and starting group. setupPage calls refreshAllCards,
 * which stores the fetched cards in accessCardArray and has refreshList draw them into lockLL.
 * editingAccessCard is shared state: tapping a card's icon sets it, and while it is set
 * refreshList updates only that card's existing row instead of rebuilding the list. Locking until
 * a time goes through a choice dialog, then mDateSetListener, then timePickerListener, and ends in
 * update_smartlock_via_api, which fetches the cards again.
 */
package com.leaf.app.iwantto;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaf.app.database.DB;
import com.leaf.app.obj.AccessCard;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.API.APIResponse;
import com.leaf.app.util.API.APIResponseHandler;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccessCardActivity extends LeafActivity {

	/**
	 * Hold the date picked in mDateSetListener until timePickerListener adds the hour and minute
	 * and builds the lockuntil value.
	 */
	private int mYear;    private int mMonth;    private int mDay;    private int mHour;    private int mMinute;
	/**
	 * Cards from the last successful fetch, replaced as a whole each time; it starts empty so
	 * selectGroup and refreshList never see null.
	 */
	private ArrayList<AccessCard> accessCardArray;
	/**
	 * Card whose icon was last tapped. While it is non-null, refreshList only updates that card's
	 * row, matched by tag, and it is cleared again at the end of refreshList.
	 */
	private AccessCard editingAccessCard;
	
	/**
	 * 0 means all groups, with group headers; any other value shows only the cards whose groupid
	 * matches.
	 */
	private int _currentGroupId=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_access_card);

		// The extra in/out records row is added only for this one package and only when the
		// setting is 0.
		if( Settings.iwantto_show_in_out_records==0 && ctx.getPackageName().equals("com.leaf.mywhoopiecommunity") ) {
            LinearLayout mainContent_LL = (LinearLayout) findViewById(R.id.mainContent);

            // add in/out records row
            TextAndThumbnailView inOutRecord_TNTV = new TextAndThumbnailView(ctx, mainContent_LL);
            inOutRecord_TNTV.setCenterText(R.string.in_out_records);
            inOutRecord_TNTV.hideLeftImageView();
            inOutRecord_TNTV.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
            inOutRecord_TNTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.openActivity(ctx, InOutRecordActivity.class);
                }
            });
            // Index 1 puts the row directly after the first child of mainContent.
            mainContent_LL.addView(inOutRecord_TNTV.toView(), 1);
        }

		accessCardArray = new ArrayList<AccessCard>();


		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.my_access_card, R.string.all_groups);
		// A missing "groupid" extra gives 0, which shows all groups and sets the subtitle to
		// match.
		setCurrentGroupId(getIntent().getIntExtra("groupid", 0));
		__delaySetupPage();
		
		
		// The menu starts with only the in/out records item; the select-group item is added in
		// refreshAllCards once cards have loaded.
		rightmenu = new RightSideMenu(1, ctx);
		rightmenu.addItem(new RightSideMenuItem( getString(R.string.in_out_records), R.drawable.icon_list, new OnClickListener()	{
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, InOutRecordActivity.class);
                // filter_by holds key=value filters; the per-card button joins two of them with
                // ";;;".
                i.putExtra("filter_by", "type=access_card");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ctx.startActivity(i);

                rightmenu.hide();
            } } ));
		rightmenu.updateMenu();
		__setupTopImageButton(1, R.drawable.extra_button, new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				rightmenu.toggle();
			} });
	}


	@Override
	protected void setupPage() {
		((MyScrollView)findViewById(R.id.SV)).setHideNonVisibleImages(true);

		
		refreshAllCards();
	}

	
	private void refreshAllCards()
	{
		API.postAsyncWithRetryButton(ctx, "resident/my-access-card.php", null, new APIResponseHandler() {
	        @Override
	        public void processResponse(APIResponse response) {
	        	// A null ctx means the activity is already gone, so the response is dropped.
	        	if( ctx==null ) return;
	        	
	        	if( response.ok() ) {
	        		JSONObject data=response.obj;

	        		try {
	        			accessCardArray = AccessCard.fromJsonArray(data.getJSONArray("cards"));

	    	            // selectGroup(false) returns true whenever at least one card was loaded,
	    	            // and it may also switch to the only group. The title check keeps repeated
	    	            // refreshes from adding the menu item twice.
	    	            if( selectGroup(false) && !rightmenu.containsItemWithTitle(getString(R.string.select_group)) )
	    	            {
	    	            	rightmenu.addItem(new RightSideMenuItem(getString(R.string.select_group), R.drawable.icon_change_group, new View.OnClickListener() {
	    						@Override
	    						public void onClick(View v) {
	    							selectGroup(true);
	    							rightmenu.hide();
	    						} }));
	    					rightmenu.updateMenu();
	    					// Tapping the header opens the same group picker as the menu item.
	    					__setupHeaderClickable(new OnClickListener()
	    						{
	    							@Override
	    							public void onClick(View v) {
	    								selectGroup(true);	    								
	    							} });
	    	            }

	        			refreshList();
	        		} catch (JSONException e) {
	        			// On a JSON error the list is not redrawn and the old rows stay on screen.
	        			e.printStackTrace();
	        		}
	        	}
	        }
		} );
	}
	
	private void refreshList()
	{
		LinearLayout lockLL = (LinearLayout) findViewById(R.id.lockLL);
		// A full rebuild clears lockLL; a single-card update keeps the existing rows so that
		// card's row can be found by its tag.
		if( editingAccessCard==null ) {
			lockLL.removeAllViews();
		}
		
		// Lock icons are drawn 70dp square, converted to pixels for this screen.
		int width = LeafUI.convertDpToPx(ctx,  70);
		
		if( accessCardArray.size() > 0 )
		{
			// A header is added each time a card's groupid differs from the previous shown card's.
			// For example, groups 3, 3, 5 give headers before the first 3 and before the 5.
			int previous_groupid = 0;
			for( int i=0; i<accessCardArray.size(); i++ )
			{					
				final AccessCard accessCard = accessCardArray.get(i);
				// Only cards whose type is exactly "accesscard" are drawn; other types from the
				// response are skipped.
				if( accessCard.type.equals("accesscard")==false ) continue;
	
				if( _currentGroupId>0 && _currentGroupId!=accessCard.groupid ) continue;

	            View infl_view;

	            // Group headers appear only in all-groups mode and only during a full rebuild.
	            if( _currentGroupId==0 )
				{
					if( previous_groupid != accessCard.groupid )
					{
						previous_groupid = accessCard.groupid;
						if( editingAccessCard==null ) __addDarkGrayTitleTextView(lockLL, accessCard.groupname);
					}
				}

				
				if( editingAccessCard != null )
				{
					// if updating a card, only refresh the view of that card
	            	if( editingAccessCard.getTag().equals(accessCard.getTag()) == false ) continue;
	            	
	            	// find the existing view of this card and update its status
	            	infl_view = lockLL.findViewWithTag(editingAccessCard.getTag());
				}
				else
				{
					// inflate a new view
		            infl_view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_card_with_lock, lockLL, false);

		            // The tag lets a later single-card update find this row with findViewWithTag.
		            infl_view.setTag(accessCard.getTag());
				}
	            
	            // photo
	            final MyImageView locklockIMV = (MyImageView) infl_view.findViewById(R.id.img);

	            // Offline cards get a filter colour over the icon; online cards get a transparent
	            // one.
	            if( accessCard.online==false ) locklockIMV.filterColor = Color.parseColor("#bbffffff");
	            else locklockIMV.filterColor = Color.TRANSPARENT;

            	locklockIMV.isShowingImage = false;
	           	if( accessCard.unlocked ) locklockIMV.setupResourcePhoto(R.drawable.icon_unlocked, width, width);
	           	else locklockIMV.setupResourcePhoto(R.drawable.icon_locked, width, width);
	           	
	            // blocked
	            if( accessCard.locked_by_management ) {
	            	locklockIMV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							LeafUI.showMessageBox(ctx, R.string.sorry, R.string.card_blocked_by_management, null);
						} } );
	           	} else if( accessCard.online ) {
	            	// listen to when user click
	  	           	locklockIMV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Remembered so promptLockUntilTime and the pickers know which card to
							// lock, and so the refresh after the update redraws only this row.
							editingAccessCard = accessCard;
	
							// An unlocked card goes to the lock-until choice; a locked card asks
							// for confirmation and then sends lock=0 to unlock it.
							if( accessCard.unlocked ) promptLockUntilTime();
							else LeafUI.showPrompt(ctx, getString(R.string.confirmation), getString(R.string.confirm_unlock), getString(R.string.yes), getString(R.string.no), 
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only type and identifier are URL-encoded; guardid and
										// id_smart_lock are appended as they are.
										String urlParams = "action=update&guardid=" + accessCard.guardid + "&id_smart_lock=" + accessCard.id_smart_lock + 
												"&lock=0&type=" + F.urlEncode(accessCard.type) + "&identifier=" + F.urlEncode(accessCard.identifier);
										update_smartlock_via_api( urlParams );
									} }, null);
						} } );
	           	} else {
	           		// offline
	           		locklockIMV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							LeafUtility.toast(ctx, R.string.offline);
						} });
	           	}            

	           	if( accessCard.type.equals("accesscard") ) {
		            TextView tjs = (TextView) infl_view.findViewById(R.id.text);
		            tjs.setText(R.string.access_card);
	           	}
	           		
	            // id number
	            TextView tjs_id = (TextView) infl_view.findViewById(R.id.text2);
	            // The identifier name is shown when it is not empty; otherwise the raw identifier
	            // is shown.
	            tjs_id.setText(accessCard.identifiername.length()>0?accessCard.identifiername:accessCard.identifier);

	            // enable editing of the vehicle info?
	            if( accessCard.can_edit_vehicle ) {
	            	infl_view.findViewById(R.id.text2_editIconImg).setVisibility(View.VISIBLE);
	            	infl_view.findViewById(R.id.text2_editIconImg).setOnClickListener(new OnClickListener() {

	            		// These fields keep the vehicle number from the first prompt until the
	            		// second prompt supplies the model.
	            		String new_vehicle_number="", new_vehicle_model="";
	            		
						@Override
						public void onClick(View v) {
							// There are two prompts in a row: vehicle number, then vehicle model.
							// Nothing is sent unless both are answered, and cancelling either one
							// ends the edit.
							UI.showPromptText(ctx,
									getString(R.string.edit) + " " + accessCard.identifiername, getString(R.string.vehicle_number), accessCard.vehicle_number, getString(R.string.next), getString(R.string.cancel), new LeafUI.PromptInputTextCallback() {
								@Override
								public void getText(final String input) {
									
									new_vehicle_number = input;
									UI.showPromptText(ctx,
											getString(R.string.edit) + " " + accessCard.identifiername, getString(R.string.vehicle_model), accessCard.vehicle_model, getString(R.string.save), getString(R.string.cancel), new LeafUI.PromptInputTextCallback() {
										@Override
										public void getText(String input) {
									
											new_vehicle_model = input;

											__showLoadingIndicator(false);
											String params = "action=update_vehicle&vehicle_model="+ F.urlEncode(new_vehicle_model) +"&vehicle_number="+ F.urlEncode(new_vehicle_number) +"&id_access_card="+ accessCard.id_access_card;
											API.postAsync(ctx, "resident/my-access-card.php", params, new APIResponseHandler(){
												@Override
												public void processResponse(APIResponse response) {
													if( ctx==null ) return;
													__hideLoadingIndicator();
													
													if( response.ok() ) {
														F.toast(ctx, R.string.saved);
														// Clearing the editing card makes the refresh
														// rebuild the whole list instead of updating one
														// row.
														editingAccessCard = null;
														refreshAllCards();
													} else {
														response.popupError(ctx);
													}
												}
											});
										}
									}, null);
								}
							}, null);							
						}} );
	            } else {
	            	infl_view.findViewById(R.id.text2_editIconImg).setVisibility(View.GONE);
	            }

	            // status description
	            TextView tjs_2 = (TextView) infl_view.findViewById(R.id.text3);
	            // The status description is HTML and is rendered as formatted text.
	            tjs_2.setText(Html.fromHtml(accessCard.getStatusdesc(ctx)));

	            // The record button appears only when viewing is allowed and the card number is
	            // non-null and not empty.
	            if( accessCard.can_view_in_out_record && accessCard.card_number!=null && accessCard.card_number.length()>0 ) {
	            	infl_view.findViewById(R.id.viewRecordBtn).setVisibility(View.VISIBLE);
	            	infl_view.findViewById(R.id.viewRecordBtn).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(ctx, InOutRecordActivity.class);
							// This gives "card_number=<number>;;;id_group=<groupid>", so the
							// records are filtered by card and by group.
							i.putExtra("filter_by", "card_number="+accessCard.card_number+";;;id_group=" + accessCard.groupid);
			                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							ctx.startActivity(i);
						} } );
	            } else {
	            	infl_view.findViewById(R.id.viewRecordBtn).setVisibility(View.GONE);
	            }
	            
	            // A newly inflated row has no parent and is appended; a row found by tag is
	            // already in lockLL, so it is not added twice.
	            if( infl_view.getParent()==null ) lockLL.addView(infl_view);            
			}
		}
		else
		{
			// This placeholder is shown only when no cards were returned at all.
			__addNoneAtTheMomentTextView(lockLL);
		}
		
		// Cleared on every pass, so the next refresh is a full rebuild unless another icon tap
		// sets it again.
		editingAccessCard = null;
	}


	
	  /**
	   * Sets the filter and the subtitle together; a non-zero id takes its subtitle from the group
	   * name stored in DB.
	   */
	  private void setCurrentGroupId(int gid)
	  {
		  _currentGroupId = gid;
		  if( _currentGroupId==0 ) __updateWindowSubtitle( getString(R.string.all_groups) );
		  else __updateWindowSubtitle( DB.getGroupName(ctx, _currentGroupId) );
	  }

	  // =========== SELECT GROUP SECTION =============

	  private boolean selectGroup(boolean showpopup)
		{
			// Returns false only when there are no cards, so the caller adds no group menu.
			if( accessCardArray.size()<=0 ) return false;
			
			// Collects each distinct groupid once, in the order the cards list them.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for( int i=0; i<accessCardArray.size(); i++ )
			{
				AccessCard a = accessCardArray.get(i);
				if( ids.contains(a.groupid)==false ) ids.add(a.groupid);
			}
				
			if( ids.size()<=0 ) return false;

	        // When this string resource is "0" and the cards belong to exactly one group, that
	        // group is selected without asking.
	        if( getString(R.string.appspecific_welcome_activity_using_grid).equals("0") )
	        {
				if( ids.size()==1 )
				{
					this.setCurrentGroupId( ids.get(0) );
				}
	        }

	        if( showpopup )
	        {
	        	UI.showSelectGroupDialog(ctx, this._currentGroupId, ids, false, true, null, true, false, new UI.GroupChangedListener() {
					@Override
					public void newGroupId(int id_group) {
						// Choosing the group that is already shown does nothing; any other choice
						// redraws the list in full.
						if( id_group != _currentGroupId )
						{
							setCurrentGroupId(id_group);
							editingAccessCard = null;
							refreshList();
						}						
					} });
	        }

			return true;
		}

	  /**
	   * Sends a lock or unlock request with the loading indicator shown. On success, setupPage
	   * fetches all cards again, and because editingAccessCard is still set, only that card's row
	   * is updated.
	   */
	  private void update_smartlock_via_api(String urlParams)
		{
	  	__showLoadingIndicator(false);
			API.postAsync(ctx, "resident/my-access-card.php", urlParams, new APIResponseHandler(){
				@Override
				public void processResponse(APIResponse response) {
					if( ctx==null ) return;
					__hideLoadingIndicator();
					
					if( response.ok() ) {
						LeafUtility.toast(ctx, R.string.saved);
						setupPage();
					}
					else response.popupError(ctx);
				}});
		}

		private void promptLockUntilTime()
		{
			// Both buttons act on editingAccessCard, so the dialog is not shown without one.
			if( editingAccessCard==null ) return;

			// The dialog offers two choices: lock indefinitely at once, or pick a date and then a
			// time.
			Dialog dialog = new Dialog(ctx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_lockuntil);
			
			dialog.findViewById(R.id.indefinitebtn ).setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View v) {
																if( editingAccessCard==null ) return;
																
																dialog.dismiss();
																// Same request as an unlock, but with lock=1 and
																// lockuntil=indefinite.
																String urlParams = "action=update&guardid=" + editingAccessCard.guardid + "&id_smart_lock=" + editingAccessCard.id_smart_lock + 
																		"&lock=1&type=" + F.urlEncode(editingAccessCard.type) + "&identifier=" + F.urlEncode(editingAccessCard.identifier) + "&lockuntil=indefinite";
																update_smartlock_via_api( urlParams );
															} } );

			dialog.findViewById(R.id.selectdatebtn ).setOnClickListener(new OnClickListener() {
	                                                    @Override
	                                                    public void onClick(View v) {
	                                                    	if( editingAccessCard==null ) return;
                                                    	
	                                                    	dialog.dismiss();
	                                                        // The chosen date is delivered to mDateSetListener,
	                                                        // which then asks for the time.
	                                                        LeafUI.selectDateDialog(ctx, null, mDateSetListener);
	                                                    } } );

			dialog.show();
		}

		private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		      @Override
		      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		          // Callbacks from a picker that is not on screen are ignored.
		          if (!view.isShown()) { return; }
		          
		          // check this date bigger then current date / not ?
		          Calendar c = Calendar.getInstance();
		          // The time of day is set to the end of the picked date, so today is accepted.
		          // The exact date and time are checked again once a time is picked.
		          c.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
		          // Picking today always passes, because 23:59:59 today is still ahead. Picking
		          // yesterday fails, because 23:59:59 yesterday is already past.
		          if( c.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() ) {
		      		LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
		      		return;
		      	}
		          
		          // Stored only after the date passes, for timePickerListener to combine with the
		          // hour and minute.
		          mYear = year;
		          mMonth = monthOfYear;
		          mDay = dayOfMonth;

		          LeafUI.selectTimeDialog(ctx, null, timePickerListener);
		      } };

		      private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		          @Override
		          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		              if (!view.isShown()) { return; }
		              
		              if( editingAccessCard==null ) return;
		              
		              // check this date bigger then current date / not ?
		              Calendar c = Calendar.getInstance();
		              // The full date and time are checked now, so a time already past today is
		              // rejected even though the date alone was accepted.
		              c.set(mYear, mMonth, mDay, hourOfDay, minute);
		              if( c.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() ) {
		          		LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
		          		return;
		          	}
		              
		              mHour = hourOfDay;
		              mMinute = minute;

		              // Calendar months start at zero, hence the +1, and no part is zero-padded.
		              // For example, the first month, day 5 at 9:05 gives "<year>-1-5 9:5:00".
		              String mydate = mYear + "-" + (mMonth+1) + "-" + mDay + " " + mHour + ":" + mMinute + ":00";

		              String urlParams = "action=update&guardid=" + editingAccessCard.guardid + "&id_smart_lock=" + editingAccessCard.id_smart_lock + 
										"&lock=1&type=" + F.urlEncode(editingAccessCard.type) + "&identifier=" + F.urlEncode(editingAccessCard.identifier) + "&lockuntil=" + F.urlEncode(mydate);
								update_smartlock_via_api(urlParams);
		          }
		      };
		      

		// lifecycle
		@Override
		public void onResume() {					
			super.onResume();
		}
		@Override
		public void onBackPressed() {
			// The default back action runs only when __onBackPressedBehaviors returns true; false
			// means the press has already been handled.
			if( __onBackPressedBehaviors()==false ) return;
			super.onBackPressed();
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
}
