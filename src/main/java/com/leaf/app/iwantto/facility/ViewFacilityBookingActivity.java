/*
 * Displays one facility booking and lets the user edit its title, pay for it, cancel it, and
 * create or open its guest list. The booking arrives either as JSON in the "json" intent extra or
 * as an id in "bookingid" that is fetched from iwantto/get-booking.php. Each time the booking
 * object is loaded or replaced, processBookingObj redraws the whole page and calls
 * updatePaymentArea and updateGuestlistArea. Those two methods rely on isOver, which
 * processBookingObj sets first. Static fields pass results to other screens: deletedBookingId
 * after a cancel, justPaidBookingId after a payment, and GuestListActivity.createdGuestListId read
 * back in onResume.
 */
package com.leaf.app.iwantto.facility;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.WebBrowserActivity;
import com.leaf.app.database.DB;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.appointment.GuestListActivity;
import com.leaf.app.obj.FacilityBooking;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewFacilityBookingActivity extends LeafActivity {
	
	/**
	 * The current booking, or null until setupPage parses it. refreshBooking replaces the whole
	 * object, so closures read the field again each time instead of keeping a reference.
	 */
	private FacilityBooking bookingObj;
	
	/**
	 * Set to the booking's id after a successful cancel, just before finish. It is static so other
	 * screens can read it once this activity is gone, and this class never resets it.
	 */
	public static int deletedBookingId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_facilitybooking);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle("");
		// INVISIBLE keeps the layout space but hides half-filled views; processBookingObj makes
		// the content visible as its last step.
		findViewById(R.id.bookingContent).setVisibility(View.INVISIBLE);
		// The loading logic lives in the setupPage override below.
		__delaySetupPage();
	}
	@Override
	protected void setupPage(){
		try{
			// The "json" extra takes priority. Only when it is absent does the "bookingid" extra
			// drive a server fetch.
			String jsonStr = getIntent().getStringExtra("json");
			if(jsonStr != null){
				bookingObj = FacilityBooking.fromJsonObject(ctx, new JSONObject(jsonStr));
				try{
					processBookingObj();
				}catch(Exception e){
					e.printStackTrace();
					// If filling the views fails, the screen closes rather than show a
					// half-populated page.
					finish();
					return;
				}
			}
			else{
				// A missing extra yields 0, which falls to the else branch and closes the screen.
				int bookingid = getIntent().getIntExtra("bookingid", 0);
				if(bookingid > 0){
					__hide(R.id.bookingContent);
					
					String theUrl = "iwantto/get-booking.php";
					String postStr = "type=facility&id="+bookingid;
					
					// This call uses the retry-button variant. A non-ok response does nothing
					// here, so the content stays hidden.
					API.postAsyncWithRetryButton(ctx, theUrl, postStr, new API.APIResponseHandler() {
						
						@Override
						public void processResponse(API.APIResponse apiresp) {
							if(apiresp.ok()){
								bookingObj = FacilityBooking.fromJsonObject(ctx, apiresp.obj);
								try{
									processBookingObj();
								}catch(Exception e){
									e.printStackTrace();
									finish();
									return;
								}
							}
						}
					});
				}
				else{
					finish();
					return;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			finish();
			return;
		}
	}
	
	/**
	 * Refetches this booking by id, replaces bookingObj and redraws. With checkPaymentSuccess, it
	 * compares the paid flag before and after the fetch. If the booking was unpaid and is now
	 * paid, it shows a success box and records justPaidBookingId. If it is still unpaid, it toasts
	 * that payment was canceled. If it was already paid before the fetch, it shows neither.
	 */
	private void refreshBooking(final boolean checkPaymentSuccess){
		String theUrl = "iwantto/get-booking.php";
		String postStr = "type=facility&id="+bookingObj.id_booking;
		
		API.postAsync(ctx, theUrl, postStr, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse apiresp) {
				if(apiresp.ok()){
					// A null ctx means the screen has been left, so the response is dropped.
					if(ctx == null)
						return;
					// Captured before bookingObj is replaced, because the comparison below needs
					// the old paid flag.
					boolean isPaid = bookingObj.paid;
					bookingObj = FacilityBooking.fromJsonObject(ctx, apiresp.obj);
					try{
						if(checkPaymentSuccess){
							if(!isPaid && bookingObj.paid){
								justPaidBookingId = bookingObj.id_booking;
								LeafUI.showMessageBox(ctx, R.string.success, R.string.payment_success, null);
							}else if(!bookingObj.paid){
								LeafUtility.toastLong(ctx, getString(R.string.payment_canceled));
							}
						}
						
						processBookingObj();
					}catch(Exception e){
						e.printStackTrace();
						finish();
						return;
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds every view from bookingObj and can run repeatedly: on first load, after each
	 * refresh, and after payment.
	 */
	private void processBookingObj() throws JSONException{
		
		// Cleared first so a redraw after refresh does not keep a stale description when the new
		// one is empty.
		__setText(R.id.descTV, "");
		__hide(R.id.border);
		if(bookingObj.eqp_desc != null){
			if(bookingObj.eqp_desc.length() > 0){
				__setText(R.id.descTV, bookingObj.eqp_desc);
				__show(R.id.border);
			}
		}else{
			// A null eqp_desc starts a server refresh. The rest of the page still draws from the
			// current object, and the refresh redraws it once it returns.
			refreshBooking(false);
		}
		
		//Init top text
		((TextView)findViewById(R.id.text)).setText(bookingObj.eqp_name);
		((TextView)findViewById(R.id.text2)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.text2)).setText(bookingObj.group_name);
		// Stored for later use as the fixed event title when a guest list is created.
		eventTitle = getString(R.string.facility_booking) + ": " + bookingObj.eqp_name + " - " + bookingObj.group_name;
		
		MyImageView photo = (MyImageView)( findViewById(R.id.facilitybigphoto).findViewById(R.id.img) );
		photo.checkScrollViewPositionBeforeFirstRegen((MyScrollView) findViewById(R.id.SV));
		// Loads the photo sized to the full screen width and 190dp high, falling back to
		// no_photo_avail.
		photo.setupUrlPhoto_CacheOnly(bookingObj.image_url, R.drawable.no_photo_avail, "fac-", LeafUI.getScreenWidth(ctx), LeafUI.convertDpToPx(ctx, 190));
		
		
		//Process google calendar integration TV
		TextView googleCalendarTV = (TextView)findViewById(R.id.googleCalendarIntegrationTV);
		// The flag is an integer, and only the value 1 shows the integration link.
		if(bookingObj.show_google_calendar_integration == 1){
			googleCalendarTV.setText(Html.fromHtml(getString(R.string.facility_booking_google_calendar_msg)));
			googleCalendarTV.setVisibility(View.VISIBLE);
			googleCalendarTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String urlpart = "integration.php?auto_redirect=google_calendar&request_time=" + F.getEpochSeconds();
					String url = F.getCloudAppLoginUrl(ctx, urlpart);
					Intent i = new Intent(ctx, WebBrowserActivity.class);
					i.putExtra("theurl", url);
					i.putExtra("no_action_bar_button", true);
					startActivity(i);
					// Makes onResume refresh the booking when the user comes back from the
					// browser.
					checkGoogleCalendarIntegrationOnResume = true;
				}
			});
		}else{
			googleCalendarTV.setVisibility(View.GONE);
		}
		
		
		//Process the booking time and check whether the date is over
		Date startDate = LeafUtility.convertSqlDateTimeToDate( bookingObj.start_time.get(0));
		isOver = startDate.getTime() < Calendar.getInstance().getTimeInMillis();
		
		// Must run after isOver is set, because the pay button depends on it.
		updatePaymentArea();
		
		//Init title
		if( bookingObj.show_title ){
			__show(R.id.titleRL);
			// The title is editable only for bookings that have not started.
			if(isOver == false){
				findViewById(R.id.titleRL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promptEditBookingTitle();
					}
				});
			}
			// An empty title is shown as "-".
			__setText(R.id.titleTV,  bookingObj.title.length()==0 ? "-" : bookingObj.title);
		}else{
			__hide(R.id.titleRL);
		}
		
		//Init booking time
		String timeStr = "";
		// start_time and end_time are parallel lists indexed together. For example, two slots give
		// two "start - end" lines under the date of the first slot, and trim drops the trailing
		// newline.
		for(int i=0;i<bookingObj.start_time.size();i++){
			Date start = LeafUtility.convertSqlDateTimeToDate( bookingObj.start_time.get(i));
			Date end = LeafUtility.convertSqlDateTimeToDate( bookingObj.end_time.get(i));
			timeStr += LeafUtility.dateformatter_nicetime.format(start) + " - " + LeafUtility.dateformatter_nicetime.format(end) + "\n";
		}
		__setText(R.id.dateTV, LeafUtility.dateformatter_nicedate_withday.format(startDate) + "\n" + timeStr.trim());
		
		// Equipment type 3 shows a quantity instead of a guest count.
		if(bookingObj.eqp_type == 3){
			__setText(R.id.quantityTV, ""+bookingObj.quantity); 
			__hide(R.id.guestTV); 
			__hide(R.id.guestlabel);
		}else{
			__hide(R.id.quantityTV);
			__hide(R.id.quantitylabel);
			//Init # of guest
			__setText(R.id.guestTV, ""+bookingObj.guest);
		}
		
		//Init user photo
		int size = LeafUI.convertDpToPx(ctx, 120);
		// The face photo's md5 from the local users table goes into the cloud file name, so a
		// changed photo produces a different path. The local file name uses only the userid.
		String photoMd5 = DB.getInstance(ctx).queryDBFor1Item("SELECT face_photo_md5 FROM users WHERE userid = " + Settings.userid);
		
		File localFile = new File(F.PROFILEPHOTO_FOLDER_PATH + "fp"+Settings.userid+".jpg");
		String cloudPath = ctx.getString(R.string.appspecific_cloud_upload_url) + "profilephotos/fp"+ Settings.userid + "_"+photoMd5+".jpg";
		
		((MyImageView)( findViewById(R.id.faceimg) ) ).setupUrlPhoto_LocalOnly(cloudPath, R.drawable.no_profile_photo, localFile, size, size);
		
		updateGuestlistArea();
		
		//If the booking is not past, display right side menu with a cancel button
		if(isOver == false){
			// The menu and its top button are set up only for bookings that have not started, so
			// past bookings offer no cancel option.
			rightmenu = new RightSideMenu(1, ctx);
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.cancel_booking), R.drawable.icon_exit, new View.OnClickListener() {
				public void onClick(View v) {
					rightmenu.hide(false);
					// Paid bookings with a positive total get a different confirmation message.
					int confirmMsg = (bookingObj.paid && bookingObj.total_amount > 0)  
							? R.string.cancel_paid_booking_confirmation : R.string.cancel_booking_confirmation;
					LeafUI.showPrompt(ctx, R.string.confirmation, confirmMsg, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							__showLoadingIndicator(false);
							String theUrl = "iwantto/delete-booking.php";
							String postStr = "bookingid="+bookingObj.id_booking;
							API.postAsync(ctx, theUrl, postStr, new API.APIResponseHandler() {
								@Override
								public void processResponse(API.APIResponse apiresp) {
									if(ctx==null)
										return; //Screen left
									
									__hideLoadingIndicator();
									
									if(apiresp.ok()){
										// Both the before-start and on-time reminders are cleared.
										// Their ids are the String hashCode of the prefix plus the
										// booking id.
										deletedBookingId = bookingObj.id_booking;
										LeafUtility.toast(ctx, R.string.canceled);
										F.clearLocalNotificationReminderById(ctx, ("facility_booking_before_" + bookingObj.id_booking).hashCode());
										F.clearLocalNotificationReminderById(ctx, ("facility_booking_ontime_" + bookingObj.id_booking).hashCode());
										finish();
									}else{
										apiresp.toastError(ctx);
									}
								}
							});	
						}
					}, null);
				}
			}));
			rightmenu.updateMenu();
			
			__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rightmenu.toggle();
				}
			});
		}
		// Shown only after every section has been filled.
		findViewById(R.id.bookingContent).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens a dialog with one field prefilled with the current title. Save dismisses the dialog at
	 * once and posts an edit action to the get-booking endpoint. The local title and label change
	 * only on an ok response; otherwise an error popup is shown.
	 */
	private void promptEditBookingTitle(){
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_normal_with_topbtn);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		((TextView)dialog.findViewById(R.id.titletv)).setText(R.string.edit);
		
		LinearLayout mainContent = ((LinearLayout)dialog.findViewById(R.id.mainContent));
		
		final EditTextFormItem titleET = new EditTextFormItem(ctx, mainContent, getString(R.string.title) + " / "+ getString(R.string.agenda), "", bookingObj.title);
		mainContent.addView(titleET.toView() );
		
		//Set save button
		((Button)dialog.findViewById(R.id.topRightBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				__showLoadingIndicator(false);
				
				String theUrl = "iwantto/get-booking.php";
				// The title is URL-encoded because it is placed into a form-encoded POST body.
				String postStr = "type=facility&action=edit&title=" + F.urlEncode(titleET.getValue()) + "&id="+bookingObj.id_booking;
				API.postAsync(ctx, theUrl, postStr, new API.APIResponseHandler() {
					
					@Override
					public void processResponse(API.APIResponse apiresp) {
						if(ctx == null)
							return;
						__hideLoadingIndicator();
						
						if(apiresp.ok()){
							// The local object is updated directly instead of refetching the
							// booking.
							bookingObj.title = titleET.getValue();
							__setText(R.id.titleTV,  bookingObj.title.length()==0 ? "-" : bookingObj.title);
							F.toast(ctx, R.string.saved);
						}else{
							apiresp.popupError(ctx);
						}
					}
				});
				
				// Set as soon as save is tapped, before the response arrives.
				MyBookingAndAppointmentActivity.needToRefreshList = true;
			}
		});
		dialog.show();
	}
	
	/**
	 * Created once and reused. It is removed from the handler before any reschedule, so repeated
	 * updatePaymentArea calls do not stack callbacks.
	 */
	private Runnable countdownTimer;
	/**
	 * Counts updatePaymentArea calls; it is 1 during the first call.
	 */
	private int updatePaymentAreaCnt = 0;
	private boolean isOver;
	
	/**
	 * Draws the payment countdown, the price breakdown and the paid or unpaid state, and sets the
	 * window title to match.
	 */
	private void updatePaymentArea() throws JSONException{
		updatePaymentAreaCnt++;
		
		//Update "x minutes left to finish payment" text
		long secsUntilCancelDate = bookingObj.getPaymentCountdownRemainingSeconds();
		F.log("updatePaymentArea() isPaymentCountdownRequired="+ bookingObj.isPaymentCountdownRequired()+" ; secsUntilCancelDate="+secsUntilCancelDate);
		if(countdownTimer != null)
			handler.removeCallbacks(countdownTimer);
		// There are three cases. With time left, a one-second countdown runs. With the deadline
		// passed, the countdown text shows canceled. Otherwise the countdown is hidden. A
		// remaining time of Integer.MAX_VALUE is excluded from the first case.
		if(bookingObj.isPaymentCountdownRequired() && secsUntilCancelDate > 0 && secsUntilCancelDate != Integer.MAX_VALUE){
			if(countdownTimer == null){
				countdownTimer = new Runnable() {
					@Override
					public void run() {
						// The tick chain stops once the booking no longer needs a countdown.
						if(bookingObj == null || !bookingObj.isPaymentCountdownRequired())
							return;
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								long secsUntilCancelDate = bookingObj.getPaymentCountdownRemainingSeconds();
								if(secsUntilCancelDate == Integer.MAX_VALUE)
									return; //abort
								
								if(secsUntilCancelDate > 0){
									// Splits the remaining seconds into minutes and seconds. For
									// example, 125 seconds gives mins 2 and seconds 5; 45 seconds
									// gives mins 0, so only the seconds part is shown.
									int mins = (int)(secsUntilCancelDate / 60.f);
									String timeBehindStr = mins > 0 ? getString(R.string.x_mins, "" + mins) + " " : "";
									timeBehindStr += getString(R.string.x_seconds, "" + (int)(secsUntilCancelDate - mins*60));
									
									__show(R.id.payment_countdownTV);
									__setText(R.id.payment_countdownTV, getString(R.string.time_remaining_x, timeBehindStr) );
									// Reschedules itself so the text updates every second.
									handler.postDelayed(countdownTimer, 1000);
								}else{
									try{
										// At zero, re-entering updatePaymentArea takes the second
										// branch and shows canceled.
										updatePaymentArea();
									}catch(Exception e){}
								}
							}
						});
					}
				};
			}
			// Run once immediately so the text appears without waiting a second.
			countdownTimer.run();
			handler.postDelayed(countdownTimer, 1000);
		}else if(bookingObj.isPaymentCountdownRequired() && secsUntilCancelDate <= 0){
			__show(R.id.payment_countdownTV);
			__setText(R.id.payment_countdownTV, R.string.canceled);
		}else{
			__hide(R.id.payment_countdownTV);
		}
		
		// The payment section appears only when there is a positive total; free bookings are
		// titled confirmed directly.
		if(bookingObj.total_amount > 0){
			__show(R.id.paymentLL);
			String paymentText = "";
	
			// Each fee line is added only when its amount is positive. The total follows after a
			// blank line.
			if(bookingObj.deposit_amount > 0)
				paymentText += getString(R.string.deposit) + ": " + bookingObj.currency + F.formatPrice2DecimalPoint(bookingObj.deposit_amount)+"\n";
			
			if(bookingObj.fee_amount > 0)
				paymentText += getString(R.string.onetimefee) + ": " + bookingObj.currency + F.formatPrice2DecimalPoint(bookingObj.fee_amount)+"\n";
			
			if(bookingObj.tax_amount > 0 ){
				// An empty tax name falls back to the generic tax label.
				String taxname = bookingObj.tax_name.length() > 0  ? bookingObj.tax_name : getString(R.string.tax);
				paymentText += taxname + ": " + bookingObj.currency + F.formatPrice2DecimalPoint(bookingObj.tax_amount)+"\n";
			}
			String toBePaidStr = "\n" + getString(R.string.total_amount_to_pay) + ": " + bookingObj.currency + F.formatPrice2DecimalPoint( bookingObj.total_amount ) ;
			paymentText += toBePaidStr;
			
			__setText(R.id.paymentTV, paymentText);
			// Only the total line is bolded, matched by its text.
			LeafUI.textviewMakeBold( (TextView) findViewById(R.id.paymentTV), toBePaidStr);
			
			TextView paidTV = ((TextView)findViewById(R.id.paidtv));
			if(bookingObj.paid){
				__updateWindowTitle(getString(R.string.facility_booking_confirmed));
				__show(R.id.paidtv);
				paidTV.setBackgroundColor(getResources().getColor(R.color.darkergreen));
				__hide(R.id.paybtnRL);
				// Paid bookings hide the pay button and show the paid date, plus a refund date and
				// a receipt link when present.
				__setText(R.id.paidtv, getString(R.string.paid_on_x,  LeafUtility.convertToSmartDateTime(ctx, bookingObj.paid_date)));
				
				//Display refunded text if refunded
				if(bookingObj.refunded){
					__show(R.id.refundedtv);
					__setText(R.id.refundedtv, getString(R.string.refunded_on_x, LeafUtility.convertToSmartDateTime(ctx, bookingObj.refunded_date) ));
				}else{
					__hide(R.id.refundedtv);
				}
				//Set receipt button
				if(bookingObj.receipt_url != null && bookingObj.receipt_url.length() > 0){
					__show(R.id.receiptbtn);
					findViewById(R.id.receiptbtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							F.openURLWithInternalBrowser(ctx, bookingObj.receipt_url, true, getString(R.string.view_receipt));
						}
					});
				}else{
					__hide(R.id.receiptbtn);
				}
			}else{
				__updateWindowTitle(getString(R.string.facility_booking) + " (" + getString(R.string.unpaid)+")");
				
				// When a pay-by date is set, it is appended to the breakdown in smaller, dark gray
				// text.
				if(!bookingObj.unpaid_cancel_date.equals("0000-00-00 00:00:00")){
					 String s = "\n" + getString(R.string.to_be_paid_before_x,  LeafUtility.convertToSmartDateTime(ctx, bookingObj.unpaid_cancel_date) );
					__setText(R.id.paymentTV, paymentText + s );
					
					LeafUI.textviewSetRelativeSize((TextView)findViewById(R.id.paymentTV), s, 0.8F);
					LeafUI.textviewSetColor((TextView)findViewById(R.id.paymentTV), s, Color.DKGRAY);
				}
				paidTV.setBackgroundColor(Color.RED);
				paidTV.setText(R.string.unpaid);
				
				__show(R.id.paidtv);
				__hide(R.id.refundedtv);
				
				//for countdown, refer to code above.
				if(secsUntilCancelDate > 0 && !isOver && bookingObj.pay_online){
					__show(R.id.paybtnRL);
					findViewById(R.id.paybtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String urlPart = "payment-prepare.php?type=facility&bookingid=" + bookingObj.id_booking + "&inapp=1";

							String finalUrl = F.getCloudAppLoginUrl(ctx, urlPart, true);
							// After the payment screen closes, the booking is refreshed with
							// checkPaymentSuccess so the result is reported to the user.
							F.openPaymentActivity(ctx, finalUrl, null, new Runnable() {
								@Override
								public void run() {
									refreshBooking(true);
								}
							});
						}
					});
					
					if(updatePaymentAreaCnt == 1){
						boolean showPaydini = bookingObj.is_pay_immediately;
					}
					// Shows the payment processor text only when the server sends one.
					if(bookingObj.payment_processed_by_text != null && bookingObj.payment_processed_by_text.length() > 0){
						__show(R.id.payDescriptionTV);
						__setText(R.id.payDescriptionTV, bookingObj.payment_processed_by_text );
					}else{
						__hide(R.id.payDescriptionTV);
					}
				}else{
					__hide(R.id.paybtnRL);
				}
			}
		}else{
			__hide(R.id.paymentLL);
			__updateWindowTitle(getString(R.string.facility_booking_confirmed));
		}
	}
	
	/**
	 * Shows the guest-list area only for bookings that allow guests and are confirmed. If a list
	 * exists, the button opens it. If none exists and the booking is upcoming, the button creates
	 * one. If none exists and the booking is past, the area is hidden.
	 */
	private void updateGuestlistArea() throws JSONException{
		//Init Guest list part
		if(bookingObj.can_invite_guest && bookingObj.is_confirmed){
			Button guestlistBtn = (Button) findViewById(R.id.guestlistBtn);
			
			//Check if the guest list is created.
			if(bookingObj.id_guestlist > 0){
				__hide(R.id.helpimg);
				__show(R.id.guestlistLL);
				
				// The same button is labelled view for past bookings and manage for upcoming ones.
				if(isOver == true)
					guestlistBtn.setText(R.string.view_appointment);
				else
					guestlistBtn.setText(R.string.manage_appointment);
				
				guestlistBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						F.openGuestListActivity(ctx, bookingObj.id_guestlist, 0);
					}
				});
			}else{
				if(isOver)
					__hide(R.id.guestlistLL);
				else{
					__show(R.id.guestlistLL);
					
					//Guestlist not created. Display create link to create a new one
					guestlistBtn.setText(R.string.create_now);
					guestlistBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(ctx, GuestListActivity.class);
							// The new guest list is tied to this booking and gets fixed title,
							// group and first start time values. REORDER_TO_FRONT brings an
							// existing GuestListActivity forward rather than stacking another one.
							i.putExtra("glid", 0);
							i.putExtra("facilitybookingid", bookingObj.id_booking);
							i.putExtra("fixed_eventtitle", eventTitle);
							i.putExtra("fixed_groupid", bookingObj.id_group);
							i.putExtra("fixed_time", bookingObj.start_time.get(0));
							i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							ctx.startActivity(i);
						}
					});
					
					__show(R.id.helpimg);
					findViewById(R.id.helpimg).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LeafUI.showMessageBox(ctx, R.string.pre_appointment, R.string.appointment_help, null);
						}
					});
				}
			}
		}else
			__hide(R.id.guestlistLL);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// If a guest list was just created for a booking that had none, its id is adopted and only
		// the guest-list area is redrawn.
		if(bookingObj != null && bookingObj.id_guestlist==0){
			if(GuestListActivity.createdGuestListId > 0){
				try{
					bookingObj.id_guestlist = GuestListActivity.createdGuestListId;
					updateGuestlistArea();
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Returning from the calendar integration page refetches the booking and marks the
		// bookings list for refresh.
		if(bookingObj != null && checkGoogleCalendarIntegrationOnResume){
			refreshBooking(false);
			checkGoogleCalendarIntegrationOnResume = false;
			
			MyBookingAndAppointmentActivity.needToRefreshList = true;
		}
		// Reset on every resume so a created id is consumed at most once.
		GuestListActivity.createdGuestListId = 0;
	}
	
	@Override
	public void onBackPressed() {
		// When __onBackPressedBehaviors returns false, the back press stops here.
		if( __onBackPressedBehaviors() == false)
			return;
		
		super.onBackPressed();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Set in refreshBooking only when the booking changes from unpaid to paid.
	 */
	public static int justPaidBookingId = 0;
	/**
	 * Built in processBookingObj and passed to GuestListActivity as the fixed event title.
	 */
	private String eventTitle;
	/**
	 * Set when the calendar integration link is opened and cleared in onResume after the refresh.
	 */
	private boolean checkGoogleCalendarIntegrationOnResume = false;
}
