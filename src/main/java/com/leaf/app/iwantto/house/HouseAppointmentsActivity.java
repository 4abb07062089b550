/*
 * Shows a resident's appointments for one house. It first works out which house to use. If the
 * "housejson" extra is present it is parsed. Otherwise an "id_house" extra triggers a server
 * lookup. Otherwise, for a vp or inspection type, the server returns candidate houses and the user
 * picks one when there are several. setupPage then fetches the bookable types and existing
 * appointments for that house and type. Tapping a type opens MakeHouseAppointmentActivity.
 * Cancelable appointments can be cancelled, after which the page rebuilds. The static
 * needToRefreshAppointment flag lets MakeHouseAppointmentActivity ask for a reload after a
 * booking, and onResume performs it.
 */
package com.leaf.app.iwantto.house;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.obj.House;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.SysAppointment;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseAppointmentsActivity extends LeafActivity{
	
	/**
	 * Each name is lowercased and sent as appointment_type, so Vp goes out as "vp" and All as
	 * "all".
	 */
	public enum AppointmentType { All, Vp, Inspection }
	private House house;
	private LinearLayout mainContent;
	/**
	 * Stays All unless the "type" extra is exactly "vp" or "inspection"; any other value also
	 * leaves the window title unchanged.
	 */
	private AppointmentType appointmentType = AppointmentType.All;
	/**
	 * Static so the booking screen can set it; onResume clears it once the reload has started.
	 */
	public static boolean needToRefreshAppointment = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_linearlayout);
        mainContent = (LinearLayout) findViewById(R.id.mainContent);        
        __setSideMenuAndBackBtn(false, true);      
        __setupWindowTitle(getString(R.string.appointment), getString(R.string.please_select));

        // The type has to be read before the house is resolved, because the fallback branch at the
        // else-if below sends it to the server.
        String appointment_type = getIntent().getStringExtra("type");
        if (appointment_type != null)
        	if (appointment_type.equals("vp")){
        		appointmentType = AppointmentType.Vp;
        		__updateWindowTitle(getString(R.string.make_vp_appointment));
        	}
        	else if (appointment_type.equals("inspection")){
        		appointmentType = AppointmentType.Inspection;
        		__updateWindowTitle(getString(R.string.make_inspection_appointment));
        	}
        // Priority order: the JSON extra wins, then a positive id_house, then a type-based lookup;
        // with none of these the activity finishes.
        String house_json = getIntent().getStringExtra("housejson");
        final int id_house = getIntent().getIntExtra("id_house", 0);
        if(house_json != null){
        	try {
        		// If parsing fails, house stays null and setupPage finishes the activity.
        		house = House.fromJsonObject(ctx, new JSONObject(house_json));
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	__delaySetupPage();
        }else {
        	if (id_house > 0){        		     		
        		
        		API.postAsyncWithRetryButton(ctx, "resident/get-resident-settings.php", "id_house=" + id_house, new API.APIResponseHandler() {				
        			@Override
        			public void processResponse(API.APIResponse response) {
        				if(response.ok()){
        					try {
        	        			// Only the first entry of the "owner" array is used for an id
        	        			// lookup.
        	        			JSONObject object = response.obj.getJSONArray("owner").getJSONObject(0);
        	        			house = House.fromJsonObject(ctx, object);

        	        		} catch (JSONException e) {
        	        			e.printStackTrace();
        	        		}
        					__delaySetupPage();
        				}				
        			}
        		});        		
        	} else if (appointmentType != AppointmentType.All) {
        		API.postAsyncWithRetryButton(ctx, "resident/get-resident-settings.php", "appointment_type=" + appointmentType.name().toLowerCase(), new API.APIResponseHandler() {				
        			@Override
        			public void processResponse(API.APIResponse response) {
        				if(response.ok()){
        					try {
        						JSONArray housearray = response.obj.getJSONArray("owner");
        						// One house is used directly, several are shown as a pick list,
        						// and none shows a toast and closes the screen.
        						if (housearray.length() == 1){
            	        			JSONObject object = housearray.getJSONObject(0);
            	        			house = House.fromJsonObject(ctx, object);
            	        			__delaySetupPage();
            	        		}else if (housearray.length() > 0){
            	        			for (int i = 0; i < housearray.length(); i++){//display apartment list
            	        				JSONObject oneunitjsonobject = housearray.getJSONObject(i);
            	        				// A fresh final House per row lets each click listener
            	        				// capture its own unit.
            	        				final House h = House.fromJsonObject(ctx, oneunitjsonobject);
            	        				
            	        				TextAndThumbnailView tv_OneUnit = new TextAndThumbnailView(ctx, mainContent);
            	        				tv_OneUnit.setText(h.unitid, h.groupName, null);
            	        				tv_OneUnit.getLeftImageView().setupGroupPhoto( h.groupId);
            	        				tv_OneUnit.setOnClickListener(new View.OnClickListener() {								
            	        					@Override
            	        					public void onClick(View v) {
            	        						// The picked unit replaces house; the pick list
            	        						// stays visible until setupPage clears mainContent.
            	        						house = h;
            	        						__delaySetupPage();
            	        					}
            	        				});
            	        				mainContent.addView(tv_OneUnit.toView());
            	        			}
            	        		}else{
            	        			//no available house
            	        			LeafUtility.toast(ctx, R.string.not_available);
            	        			finish();
            	        		}      	        		
        	        		} catch (JSONException e) {
        	        			e.printStackTrace();
        	        		}					
        				}				
        			}
        		});
        	} else {
        		finish();
        	}
        	
        }
        
	}	

	@Override
	protected void setupPage() {
		// Also rejects a house whose flag for the requested type is off, e.g. Vp with
		// vpAppointmentEnabled false.
		if (house == null 
				|| (appointmentType == AppointmentType.Vp && !house.vpAppointmentEnabled)
				|| (appointmentType == AppointmentType.Inspection && !house.inspectionAppointmentEnabled)) {
			finish();
			return;
		}
		__updateWindowSubtitle(house.unitid + ", " + house.groupName);
		// setupPage is re-run after a cancel, a retry and a refresh, so it must start from an
		// empty container.
		mainContent.removeAllViews();
		__showLoadingIndicator(true);
		API.postAsync(ctx, "resident/sys-appointment.php","action=check_appointment&id_house=" + house.houseId + "&appointment_type=" + appointmentType.name().toLowerCase(), new API.APIResponseHandler() {				
        			@Override
        			public void processResponse(API.APIResponse response) {
						// The response can arrive after the screen has finished; all UI work is
						// skipped then.
						if(ctx != null && !finished){
			        		__hideLoadingIndicator();
				        	if (response.ok()){
				        		// Clears any appointment-update notification for this house, using
				        		// the same tag that onResume builds.
				        		NotifyManager.cancel(ctx, "noetic_appt_update" + house.houseId);
				        		try {
									JSONArray typearray = response.obj.getJSONArray("type");								
									JSONArray appointmentarray = response.obj.getJSONArray("appointment");
									// The "make" section appears only when types exist, whereas
									// the "manage" section header below is always added.
									if (typearray.length() > 0){
										__addDarkGrayTitleTextView(mainContent, R.string.make_appointment);										
										for (int i = 0; i < typearray.length(); i++){											
											JSONObject object = typearray.getJSONObject(i);	
											// Read into finals so the row's click listener can
											// forward them as extras.
											final int typeid = object.getInt("type_id");
											final String typename = object.getString("type_name");
											final String mindate = object.getString("min_date");
											final String maxdate = object.getString("max_date");
											TextAndThumbnailView tv = new TextAndThumbnailView(ctx, mainContent);
											tv.setCenterText(typename);
											tv.getRightImageView().setupResourcePhoto(R.drawable.icon_add);
											int padding = LeafUI.convertDpToPx(ctx, 10);
											tv.getRightImageView().setPadding(padding, padding, padding, padding);
											tv.setOnClickListener(new View.OnClickListener() {												
												@Override
												public void onClick(View v) {
													Intent intent = new Intent(ctx, MakeHouseAppointmentActivity.class);
													// The booking screen re-parses this JSON and reads
													// the type and the min/max dates, which it expects
													// as yyyy-MM-dd strings.
													intent.putExtra("housejson", house.originaljson);
													intent.putExtra("typeid", typeid);
													intent.putExtra("typename", typename);
													intent.putExtra("mindate", mindate);
													intent.putExtra("maxdate", maxdate);
													startActivity(intent);
												}
											});
											mainContent.addView(tv.toView());
											
											// Because typearray has length 1, this runs on the
											// only iteration; with no existing appointments it
											// opens the booking screen straight away.
											if (typearray.length() == 1 && appointmentarray.length() == 0){
												tv.toView().performClick();//if only 1 type of appointment and no existing appointment, goto make appointment page straight away
											}
										}
									}
									
									
									__addDarkGrayTitleTextView(mainContent, R.string.manage_appointment);									
									if (appointmentarray.length() > 0){
										for (int i = 0; i < appointmentarray.length(); i++){											
											JSONObject object = appointmentarray.getJSONObject(i);	
											final SysAppointment s = SysAppointment.fromJsonObject(ctx, object);
											TextAndThumbnailView tv = new TextAndThumbnailView(ctx, mainContent);
											tv.setText(s.type_name, s.formatted_date, getString(R.string.status) + ": " + s.statusstr);
											tv.getLeftImageView().setupResourcePhoto(R.drawable.icon_calendar);
											// Only cancelable appointments get an action menu; the
											// rest are made non-clickable.
											if (s.is_cancelable)
												tv.setOnClickListener(new View.OnClickListener() {												
													@Override
													public void onClick(View v) {
														// The menu has one entry, cancel, which leads to a
														// yes/no prompt before the cancel request is sent.
														UI.showSelectionDialog(ctx, getString(R.string.actions), new String[]{getString(R.string.cancel)}, new Runnable[]{
															new Runnable() {
																@Override
																public void run() {
																	LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_cancel_appointment, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			__showLoadingIndicator(false);
																			API.postAsync(ctx, "resident/sys-appointment.php","action=cancel_appointment&book_key=" + s.book_key + "&id_house=" + house.houseId, new API.APIResponseHandler() {																				
																				@Override
																				public void processResponse(API.APIResponse response) {
																					if(ctx != null && !finished){
																		        		__hideLoadingIndicator();
																			        	if (response.ok()){
																			        		LeafUtility.toast(ctx, R.string.appointment_canceled);
																			        		// Success rebuilds the whole page so the cancelled
																			        		// appointment disappears.
																			        		setupPage();
																			        	}else{
																							// A server-supplied "string" message is shown
																							// verbatim when present; otherwise the generic error
																							// popup is used.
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
																	}, null);																													
																}															
														}});														
													}
												});
											else
												tv.setClickable(false);
											mainContent.addView(tv.toView());
										}										
									}else{
										__addNoneAtTheMomentTextView(mainContent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}								
			        		}else{
			        			// A status of -1 is treated as an invalid request and closes the
			        			// screen; any other failure offers a button that reruns setupPage.
			        			if (response.statusCode(-1)){
			        				LeafUtility.toast(ctx, R.string.invalidrequest);
			        				finish();
			        			}else{
				        			__showCenterButton(new Runnable(){
										@Override
										public void run(){
											setupPage();
				        				}
									});	
			        			}			        			
			        		}
						}
					}
			});
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs only when resumeCount is above 1, so the resume that follows onCreate does not
		// trigger a second load.
		if(resumeCount > 1){
			if(needToRefreshAppointment){
				setupPage();
				// Cleared after setupPage has started its request, so a later resume does not
				// reload again unless the flag is set anew.
				needToRefreshAppointment = false;
			}
			if (house != null)
				NotifyManager.cancel(ctx, "noetic_appt_update" + house.houseId);
		}
	}
	
	@Override
	public void onBackPressed() {
		// A false return from __onBackPressedBehaviors consumes the back press.
		if(!__onBackPressedBehaviors())
			return;
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
