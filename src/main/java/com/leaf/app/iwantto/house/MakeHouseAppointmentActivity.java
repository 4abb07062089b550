/*
 * Books one slot of a chosen appointment type for a house. The house JSON, type id and name, and a
 * min/max date come as extras from HouseAppointmentsActivity; the screen closes if any is missing
 * or unparseable. A date picker is added once. Each date change checks the date against the range
 * and fetches that day's slots. Tapping a free slot and confirming posts book_slot. On success it
 * sets the refresh flags of HouseAppointmentsActivity and MyBookingAndAppointmentActivity and
 * closes.
 */
package com.leaf.app.iwantto.house;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.obj.House;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.DateFormItem;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeHouseAppointmentActivity extends LeafActivity{
	private House house;
	private String typename;
	/**
	 * Parsed from yyyy-MM-dd strings and compared against the picked date truncated to midnight.
	 */
	private Date minDate, maxDate;
	private int typeid;
	private LinearLayout mainContent;
	private DateFormItem dateFI;

	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
        String housejson = getIntent().getStringExtra("housejson");
		if (housejson != null)
			try {
				house = House.fromJsonObject(ctx, new JSONObject(housejson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        typename = getIntent().getStringExtra("typename");
        // An unparseable or absent string leaves the field null, and the guard below then finishes
        // the activity.
        Date tempMinDate = LeafUtility.convertStringToDate(getIntent().getStringExtra("mindate"), "yyyy-MM-dd");
        if (tempMinDate != null)
        	minDate = tempMinDate;
        Date tempMaxDate = LeafUtility.convertStringToDate(getIntent().getStringExtra("maxdate"), "yyyy-MM-dd");
        if (tempMaxDate != null)
        	maxDate = tempMaxDate;
        typeid = getIntent().getIntExtra("typeid", 0);
        // typeid 0 is the default when the extra is missing. The guard checks vpAppointmentEnabled
        // whatever the type is.
        if (house == null || !house.vpAppointmentEnabled || typename == null || typeid == 0 || minDate == null || maxDate == null){
        	finish();
        	return;
        }
        
        // The layout is set only after the guard, so an early finish never inflates views.
        setContentView(R.layout.layout_linearlayout);
        __setSideMenuAndBackBtn(false, true);      
        __setupWindowTitle(typename, house.unitid + ", " + house.groupName);
        
        mainContent = (LinearLayout) findViewById(R.id.mainContent);
        __delaySetupPage();
		
		
	}

	@Override
	protected void setupPage() {
		// The picker is built only once and becomes child 0 of mainContent, which dateChanged
		// relies on when clearing slots.
		if(dateFI == null){
			dateFI = new DateFormItem(ctx, mainContent, null, null, null);  
			dateFI.setNoMarginBottom();
			dateFI.setOnDateChangeListener(new DateFormItem.OnDateChangeListener() {							
				@Override
				public void OnDateChanged(Date date){
					// The change is handed to the UI thread because dateChanged rebuilds views.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dateChanged();
						}				
					});
				}
			});
			mainContent.addView(dateFI.toView());

		}
	}
	
	private void dateChanged(){
		final Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateFI.getDate());
        // Truncating to midnight makes the range check compare whole days. For example, a pick at
        // 15:30 on minDate's day becomes equal to minDate, so after() is false and the day is
        // allowed.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date currentDate = calendar.getTime();
        // && binds tighter than ||, so this reads (min set and after the day) or (max set and
        // before it).
        if(minDate != null && minDate.after(currentDate) || maxDate != null && maxDate.before(currentDate)){
        	LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.allow_book_from_x_to_y_only, LeafUtility.dateformatter_nicedate.format(minDate), LeafUtility.dateformatter_nicedate.format(maxDate)), null);           	
        }else{
			final String ymd = LeafUtility.dateformatter_sqldate.format(currentDate);
			// The count is at least 1 because the picker is always present; with only the picker,
			// zero views are removed.
			int count = mainContent.getChildCount();			
			// keep the date picker, drop the previous slot list
	    	mainContent.removeViews(1, count - 1);
	    	
	    	__showLoadingIndicator(true);
	    	API.postAsync(ctx, "resident/sys-appointment.php","action=get_slot&id_house=" + house.houseId + "&date=" + F.urlEncode(ymd), new API.APIResponseHandler() {				
    			@Override
    			public void processResponse(API.APIResponse response) {
    				if(ctx != null && !finished){
		        		__hideLoadingIndicator();
			        	if ( response.ok()){							
							try {
								JSONArray slotarray = response.obj.getJSONArray("slot");
								if(slotarray.length() > 0){
									__addDarkGrayTitleTextView(mainContent, R.string.all_sessions);
									for (int i =0; i < slotarray.length(); i++){
										JSONObject slotobject = slotarray.getJSONObject(i);
										// A free_slot of 0 greys the row and makes it unclickable;
										// any other value offers booking.
										final int freeslot = slotobject.getInt("free_slot");
										final String starttime = slotobject.getString("start_time");
										final String endTime = slotobject.getString("end_time");
										final String book_key = slotobject.getString("book_key");
										TextAndThumbnailView tv_session = new TextAndThumbnailView(ctx, mainContent);										
										tv_session.setCenterText(String.format(getString(R.string.time_x_to_y), starttime, endTime));
										if (freeslot == 0){
											tv_session.setCenterRightText(getString(R.string.not_available));
											tv_session.viewHolder.centerrighttext.setTextColor(Color.LTGRAY);
											tv_session.viewHolder.centertext.setTextColor(Color.LTGRAY);
											tv_session.setClickable(false);
										}else{
											tv_session.setCenterRightText(getString(R.string.available));
											tv_session.viewHolder.centerrighttext.setTextColor(getResources().getColor(R.color.darkergreen));											
											tv_session.setOnClickListener(new View.OnClickListener() {											
												@Override
												public void onClick(View v) {
													// The prompt shows the type name, the yyyy-MM-dd
													// date and the slot start time.
													String promptcontent = String.format(getString(R.string.confirm_x_at_time_x), typename, ymd + " " + starttime);
													LeafUI.showPrompt(ctx, getString(R.string.confirmation), promptcontent, getString(R.string.yes), getString(R.string.cancel), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {													
										        			makeAppointmentViaAPI(book_key);
										        		}				
													}, null);
												}
											});
										}
										mainContent.addView(tv_session.toView());
									}
								}else{								
									__addCenterTextView(mainContent, R.string.not_available, "", false);
								}								
							} catch (JSONException e) {
								e.printStackTrace();
							}
			        	}else{
			        		// Slot-fetch errors only toast; the picker stays, so another date can
			        		// be tried.
			        		response.toastError(ctx);
			        	}
    				}
    			}
    		});	    	
        }
		

	}
	
	private void makeAppointmentViaAPI(String book_key){
		__showLoadingIndicator(false);
		// book_key is the slot's key from get_slot, URL-encoded; type_id comes from the intent
		// extra.
		API.postAsync(ctx, "resident/sys-appointment.php","action=book_slot&id_house=" + house.houseId + "&book_key=" + F.urlEncode(book_key) + "&type_id=" + typeid, new API.APIResponseHandler() {				
			@Override
			public void processResponse(API.APIResponse response) {
				if(ctx != null && !finished){
	        		__hideLoadingIndicator();
		        	if (response.ok()){
		        		LeafUtility.toast(ctx, R.string.appointment_request_sent);
		        		// Both flags are static, so the list screens reload when they next resume.
		        		HouseAppointmentsActivity.needToRefreshAppointment = true;
		        		MyBookingAndAppointmentActivity.needToRefreshList = true;
		        		finish();
		        	}else{
						// As in the cancel flow, a server "string" message takes precedence over
						// the generic error popup.
						if (response.obj.optString("string").length() > 0){
							String errMsg = response.obj.optString("string");
							LeafUI.showMessageBox(ctx, getString(R.string.sorry), errMsg, null);
						}else{
							response.popupError(ctx);
						}				
		        	}
				}
			}
		});
	}
	
	@Override  
	public void onResume(){    
		super.onResume();
		// Later resumes do nothing here; the slot list is refreshed only through a date change.
		if(resumeCount > 1){
			
		}
	}
	
	@Override
	public void onBackPressed() {
		if(!__onBackPressedBehaviors())
			return;
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}
