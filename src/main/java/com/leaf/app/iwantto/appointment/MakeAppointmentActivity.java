/*
 * Lets the user request a visit to a friend's house, working in two stages that share one screen.
 * If the intent carries a user id, the appointment panel opens for that user at once; otherwise a
 * friend list is built from the local users table, and a tap opens the panel. The panel asks the
 * server for the friend's houses, then reveals the form in steps: the date first, then the time,
 * then the contact fields and submit. The m* fields hold the chosen moment and the this* fields
 * hold a snapshot taken in setupPage; both pickers check their input against that snapshot.
 */
package com.leaf.app.iwantto.appointment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MakeAppointmentActivity extends LeafActivity {
	/**
	 * Zero or less means no friend is chosen, and startProcess shows the friend list. The field is
	 * set from the intent or a list tap, and reset to 0 by the back button.
	 */
	private int useridToAppoint;
	private String usernameToAppoint;
	/**
	 * Parallel to housenamearray: index i of both arrays comes from the same entry of the "houses"
	 * response, so a spinner position picks the id.
	 */
	private int[] houseidarray;
	private String[] housenamearray;
	/**
	 * Pixel size of 50dp, computed in setupPage before startProcess, which can reach
	 * get_appointment_info where it sizes the profile photo.
	 */
	private int dp50;
	/**
	 * When true (a user id came in), the back button always leaves the activity instead of
	 * returning to the friend list.
	 */
	private boolean cameInWithIntent = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_make_appointment);
		// A missing extra yields 0, which selects friend-list mode.
		useridToAppoint = getIntent().getIntExtra("userid", 0);
		if (useridToAppoint == 0) {
			cameInWithIntent = false; //no user passed in, a friend is picked from the list
		} else {
			usernameToAppoint = DB.getUserName(ctx, useridToAppoint);
		}
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.visit_a_friend);
		// Kept hidden until a friend is known; get_appointment_info makes it visible.
		findViewById(R.id.appointmentRL).setVisibility(View.GONE);
		__delaySetupPage();
	}
	@Override
	protected void setupPage() {
		dp50 = LeafUI.convertDpToPx(ctx, 50);
		((MyScrollView) findViewById(R.id.SV)).setHideNonVisibleImages(true);
		// Runs before the date fields below are set; that works because those fields are read only
		// in click handlers and picker callbacks, which need user input first.
		startProcess();	
		this.findViewById(R.id.datetv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LeafUI.selectDateDialog(ctx, mYear, mMonth, mDay, mDateSetListener);
			}
		});
		this.findViewById(R.id.timetv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LeafUI.selectTimeDialog(ctx, mHour, mMinute, timePickerListener);
			}
		});
		// Resets to the snapshot from setupPage, not to the current clock; going through
		// updateTimeDisplay also reveals the contact fields and submit button.
		this.findViewById(R.id.nowbtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mYear = thisYear;
				mMonth = thisMonth;
				mDay = thisDay;
				updateDateDisplay();
				mHour = thisHour;
				mMinute = thisMinute;
				updateTimeDisplay();		
			}

		});
		// Calendar.MONTH is zero-based (January is 0), so mMonth and thisMonth keep that
		// convention, and every display or post adds 1 where needed.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		thisYear = c.get(Calendar.YEAR);
		thisMonth = c.get(Calendar.MONTH);
		thisDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		thisHour = mHour;
		thisMinute = mMinute;
		__setupTopTextButton(1, getString(R.string.help).toUpperCase(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LeafUI.showMessageBox(ctx, R.string.pre_appointment, R.string.appointment_help, null);
			}
		});
	}
	private void startProcess() {
		if (useridToAppoint<=0) {
			select_friend();
		} else {
			get_appointment_info();
		}
	}
	/**
	 * Shows the friend list and hides the appointment panel. It builds the rows only once: later
	 * calls, from back presses or errors, find children already present and just show the list
	 * again.
	 */
	private void select_friend() {
		findViewById(R.id.appointmentRL).setVisibility(View.GONE);
		LinearLayout LL = (LinearLayout) findViewById(R.id.friendsLL);
		LL.setVisibility(View.VISIBLE);
		if (LL.getChildCount()>0) return;	
		View linearView = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_darkgraybox, LL, false);
		TextView tv = (TextView) linearView.findViewById(R.id.text);
		tv.setText(R.string.appointment_desc);
		LL.addView(linearView);
				
		//fill up the list
		if (Settings.friends.length()>0) {
			final DB myDB = DB.getInstance(ctx);
			try {
				myDB.beginTransaction(false);
				Cursor cur = myDB.rawQuery("SELECT * FROM users WHERE "
						+ "userid IN ("+Settings.friends+") ORDER BY case when contact_name <> '' THEN LOWER(contact_name) ELSE LOWER(name) END ASC");
				if (cur.getCount()>0) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						final int uid = cur.getInt(cur.getColumnIndex("userid"));
						String name = cur.getString(cur.getColumnIndex("name"));
						String contact_name = cur.getString(cur.getColumnIndex("contact_name"));
						if (contact_name.length()>0) name = contact_name;
						final String clickedName = name;
						final TextAndThumbnailView TATV = new TextAndThumbnailView(ctx, LL);
						TATV.getLeftImageView().setupProfilePhoto(uid);
						TATV.getLeftImageView().checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.SV));
						TATV.setBorderBtm(true);
						TATV.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View paramView) {
								// Captured per row: the tap stores this friend's id and the shown
								// label, then loads the form for them.
								useridToAppoint = uid;
								usernameToAppoint = clickedName;
								get_appointment_info();
							}
						});
						TATV.setCenterText(name);
						View view = TATV.toView();
						LL.addView(view);
						cur.moveToNext();
					}
				} else {
					__addNoneAtTheMomentTextView(LL);
				}
				// The cursor is closed before the transaction is marked successful; the finally
				// block ends the transaction even if building a row throws.
				cur.close();
				myDB.setTransactionSuccessful();
			} finally {
				myDB.endTransaction();
			}
		}
	}
	
	/**
	 * Shows the chosen friend's photo and name, then posts "check=<id>" and builds the form from
	 * the reply. An empty house list, a parse failure or status -2 leads back to the friend list.
	 */
	private void get_appointment_info() {
		findViewById(R.id.friendsLL).setVisibility(View.GONE);
		RelativeLayout RL = (RelativeLayout) findViewById(R.id.appointmentRL);
		findViewById(R.id.form).setVisibility(View.GONE);
		MyImageView img = (MyImageView) RL.findViewById(R.id.img);
		img.setBackgroundColor(Color.parseColor("#f1f1f1"));
		img.isShowingImage = false;
		img.setupProfilePhoto(useridToAppoint, dp50);
		TextView nametv = (TextView) RL.findViewById(R.id.name);
		nametv.setText(usernameToAppoint);
		RL.setVisibility(View.VISIBLE);
	
		//start loading
		__showLoadingIndicator(true);
		
		//getting data
		String postparam = "check=" + useridToAppoint;
		API.postAsync(ctx, "iwantto/make-appointment.php", postparam, new API.APIResponseHandler(){
			@Override
			public void processResponse(final API.APIResponse response) {
				// The reply may arrive after the activity has finished; it is dropped then, so no
				// views are touched.
				if (ctx==null||finished) return;
				boolean error_and_reload = false;
				__hideLoadingIndicator();
				if (response.ok()) {
					try {
						JSONObject obj = response.obj;
						JSONArray houselist = obj.getJSONArray("houses");
						// Each successful load resets the form to its first step: only the date
						// field and the "now" button stay visible until a date and time are
						// picked.
						if (houselist.length()>0) {
							findViewById(R.id.form).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.datetv)).setText(R.string.select_date);
							((TextView) findViewById(R.id.timetv)).setText(R.string.select_time);
							findViewById(R.id.timetv).setVisibility(View.GONE);
							findViewById(R.id.timeimg).setVisibility(View.GONE);
							findViewById(R.id.makenow).setVisibility(View.VISIBLE);
							findViewById(R.id.submitbtn).setVisibility(View.GONE);
							findViewById(R.id.successtv).setVisibility(View.GONE);
							findViewById(R.id.messageET).setVisibility(View.GONE);
							findViewById(R.id.nameET).setVisibility(View.GONE);
							findViewById(R.id.phoneET).setVisibility(View.GONE);
							findViewById(R.id.emailET).setVisibility(View.GONE);
							findViewById(R.id.vehicleET).setVisibility(View.GONE);
							findViewById(R.id.preventclick).setVisibility(View.GONE);
							housenamearray = new String[houselist.length()];
							houseidarray = new int[houselist.length()];
							for (int i=0; i<houselist.length(); i++) {
								JSONObject house = houselist.getJSONObject(i);
								housenamearray[i] = house.getString("housename");
								houseidarray[i] = house.getInt("houseid");
							}
							((Spinner) findViewById(R.id.groupspinner)).setAdapter(new ArrayAdapter(ctx,
									android.R.layout.simple_spinner_dropdown_item, housenamearray));
							((EditText) findViewById(R.id.nameET)).setText(obj.optString("prefill_name", Settings.legalname));
							((EditText) findViewById(R.id.phoneET)).setText(obj.optString("prefill_phonenumber", Settings.phonenumber));
							((EditText) findViewById(R.id.emailET)).setText(obj.optString("prefill_email", Settings.email));
							((EditText) findViewById(R.id.vehicleET)).setText(obj.optString("prefill_carplate"));
							findViewById(R.id.submitbtn).setOnClickListener(onsubmit);
						} else {
							error_and_reload = true;
						}								
					} catch (Exception e) {e.printStackTrace();
						LeafUtility.toast(ctx, R.string.invalidrequest);
						select_friend();
					}
				} else if (!response.statusCode(-2)) {
					response.toastError(ctx);
					__showCenterButton(new Runnable(){
						@Override
						public void run() { get_appointment_info(); }		
					});
				} else {
					error_and_reload = true;
				}
				// Used for both an empty house list and status -2. Dismissing the message returns
				// to the friend list, even when the friend came in through the intent.
				if (error_and_reload) {
					LeafUI.showMessageBox(ctx, getString(R.string.sorry), String.format(getString(R.string.appointment_x_no_taman),usernameToAppoint), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							select_friend();
						}
					}, false);
				}
			}
		});
	}


	/**
	 * Posts the filled form to the same endpoint used by the house check, this time with
	 * "appoint=<id>".
	 */
	private View.OnClickListener onsubmit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			__showLoadingIndicator(false);
			Spinner spinner = (Spinner) findViewById(R.id.groupspinner);
			int houseid = houseidarray[spinner.getSelectedItemPosition()];
			// Month is shifted back to 1-based, and no zero padding is added: month index 0 and
			// day 5 give "-1-5", and 9:05 gives time "9-5".
			String date = mYear + "-" + (mMonth+1) + "-" + mDay;
			String time = mHour + "-" + mMinute;
			String msg = ((EditText) findViewById(R.id.messageET)).getText().toString();
			final String name = ((EditText) findViewById(R.id.nameET)).getText().toString();
			String phonen = ((EditText) findViewById(R.id.phoneET)).getText().toString();
			String vehic = ((EditText) findViewById(R.id.vehicleET)).getText().toString();
			final String email = ((EditText) findViewById(R.id.emailET)).getText().toString();
			// Ids and the date/time are numeric strings put in as they are; only free text is
			// URL-encoded.
			String postparam = "appoint=" + useridToAppoint + "&houseid=" + houseid
										  + "&date=" + date
										  + "&time=" + time
										  + "&msg=" +  F.urlEncode(msg);
			postparam += "&name=" + F.urlEncode(name)
					  +  "&phonenumber=" + F.urlEncode(phonen)
					  +  "&email=" + F.urlEncode(email)
					  +  "&carplate=" + F.urlEncode(vehic);
			API.postAsync(ctx, "iwantto/make-appointment.php", postparam, new API.APIResponseHandler(){
				@Override
				public void processResponse(final API.APIResponse response) {
					if (ctx==null) return;
					__hideLoadingIndicator();
					if (response.ok()) {
						// Tells that activity to reload its list the next time it checks the flag.
						PreAppointmentActionActivity.needToRefreshList=true;
						LeafUI.showMessageBox(ctx, getString(R.string.success), 
								String.format(getString(R.string.appointment_request_sent_desc), getString(R.string.my_booking_and_appointment)), new DialogInterface.OnClickListener(){
	                        @Override
	                        public void onClick(DialogInterface arg0, int arg1) {
	                    		final Intent intentToOpen = new Intent(ctx, AppointmentRequestActivity.class);
	                    		// Opens the new request; optInt gives 0 when the reply has no
	                    		// "appointmentid".
	                    		intentToOpen.putExtra("appointmentid", response.obj.optInt("appointmentid"));
	                    		ctx.startActivity(intentToOpen);
	                    		finish();
	                        }                          
						});
					} else response.popupError(ctx);
				}
			});		
		}
	};
	/**
	 * Rejects a date more than the default tolerance earlier than the day of the snapshot. Both
	 * calendars keep the same time of day from getInstance, so the check compares days: with a
	 * 60-minute tolerance, yesterday plus 60 minutes is still before today, so it is refused.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		        new DatePickerDialog.OnDateSetListener() {

		            @Override
					public void onDateSet(DatePicker view, int year, 
		                                  int monthOfYear, int dayOfMonth) {
		            	if (!view.isShown()) { //ignore callbacks from a picker that is no longer shown
		            		return;
		            	}
		            	final Calendar date = Calendar.getInstance();
		                date.set(year, monthOfYear, dayOfMonth);
		            	long toleranceDate = date.getTimeInMillis() + Settings.appointment_tolerance_default*60000;
						date.set(thisYear, thisMonth, thisDay);
		            	if (toleranceDate < date.getTimeInMillis()) {
		            		LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
		            		return;
		            	}
		            	mYear = year;
		                mMonth = monthOfYear;
		                mDay = dayOfMonth;
		                updateDateDisplay();
		                // The time kept from before may now be in the past on the new day; if so,
		                // the time label is reset and submit hidden so a new time must be picked.
		                // On the first pick mHour/mMinute still equal the snapshot, so nothing is
		                // cleared.
		                final Calendar chosen = Calendar.getInstance();
		                chosen.set(mYear, mMonth, mDay, mHour, mMinute);
		                date.set(thisYear, thisMonth, thisDay, thisHour, thisMinute);
		                if (chosen.getTimeInMillis() + Settings.appointment_tolerance_min*60000 < date.getTimeInMillis()) {
		                	((TextView) findViewById(R.id.timetv)).setText(R.string.select_time);
		                	findViewById(R.id.submitbtn).setVisibility(View.GONE);
		                }
		            }
		        };
	        // updates the date in the TextView
	    private void updateDateDisplay() {
	    	final Calendar c = Calendar.getInstance();
	    	c.set(mYear, mMonth, mDay);
	        ((TextView) findViewById(R.id.datetv)).setText(
	        	 LeafUtility.dateformatter_nicedate_withday.format(c.getTime()));
	        // Choosing a date unlocks the second step, the time field.
	        findViewById(R.id.timetv).setVisibility(View.VISIBLE);
	        findViewById(R.id.timeimg).setVisibility(View.VISIBLE);
	    }

	    private int mYear;
	    private int mMonth;
	    private int mDay;
	    private int mHour;
	    private int mMinute;
	    /**
	     * Accepts a time only if it plus the minimum tolerance is not before the snapshot. With a
	     * snapshot of 14:00 and 15 minutes, 13:50 passes (13:50 + 15 = 14:05) while 13:40 is
	     * refused (13:55).
	     */
	    private TimePickerDialog.OnTimeSetListener timePickerListener = 
	            new TimePickerDialog.OnTimeSetListener() {
	            @Override
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	if (!view.isShown()) { //ignore callbacks from a picker that is no longer shown
	            		return;
	            	}
	            	final Calendar date = Calendar.getInstance();
	            	date.set(mYear, mMonth, mDay, hourOfDay, minute);
	            	long toleranceDate = date.getTimeInMillis() + Settings.appointment_tolerance_min*60000;
					date.set(thisYear, thisMonth, thisDay, thisHour, thisMinute);
					
	            	if (toleranceDate < date.getTimeInMillis()) {
	            		LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
	            		return;
	            	}
	                mHour = hourOfDay;
	                mMinute = minute;
	                updateTimeDisplay();
	            }
	        };
	    /**
	     * Snapshot of the moment setupPage ran; used by the "now" button and as the lower bound in
	     * both pickers.
	     */
	    private int thisYear;
	    private int thisMonth;
	    private int thisDay;
	    private int thisHour;
	    private int thisMinute;
		/**
		 * Shows the chosen time and unlocks the final step, the contact fields and submit; the
		 * "now" shortcut is hidden because a time is set.
		 */
		private void updateTimeDisplay() {
			final Calendar c = Calendar.getInstance();
			c.set(mYear, mMonth, mDay, mHour, mMinute);
	        ((TextView) findViewById(R.id.timetv)).setText(
	            LeafUtility.dateformatter_nicetime.format(c.getTime()));
	        findViewById(R.id.submitbtn).setVisibility(View.VISIBLE);
	        findViewById(R.id.messageET).setVisibility(View.VISIBLE);
	        findViewById(R.id.nameET).setVisibility(View.VISIBLE);
	        findViewById(R.id.phoneET).setVisibility(View.VISIBLE);
	        findViewById(R.id.emailET).setVisibility(View.VISIBLE);
	        findViewById(R.id.vehicleET).setVisibility(View.VISIBLE);
	        findViewById(R.id.makenow).setVisibility(View.GONE);
	    }
	    
	    @Override
		public void onBackPressed() {
			// A false result from the shared back handling ends the press here.
			if (!__onBackPressedBehaviors()) return;
	    	// Leaves when the friend came from the intent or the list is already showing;
	    	// otherwise it clears the choice and returns to the list, which keeps its earlier
	    	// rows.
	    	if (cameInWithIntent || findViewById(R.id.appointmentRL).getVisibility() != View.VISIBLE) {
	    		super.onBackPressed();
	    	} else {
	    		useridToAppoint = 0;
	    		startProcess();
	    	}
	    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
