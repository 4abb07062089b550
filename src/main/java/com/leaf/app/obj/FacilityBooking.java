/*
 * Parses facility bookings from JSON, and while parsing each one it schedules or cancels local
 * reminder notifications for the booking's first start time. A reminder can be set before the
 * start and another at the start. Each is set only when the booking is confirmed and either free
 * or paid, its option is on and its time still lies ahead. The payment methods then tell whether
 * an unpaid booking has a pay-by deadline and how many seconds remain.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.app.util.F;
import com.leaf.appsdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilityBooking {
	public int id_booking;
	public int id_item;
	public ArrayList<String> start_time;
	public ArrayList<String> end_time;
	public int session_mins;
	public String title;
	public boolean show_title = true;
	public String group_name;
	public int id_group;
	public String eqp_name;
	public int quantity;
	public String eqp_desc;
	public int guest;
	public String image_url;
	public boolean ongoing;
	public boolean can_invite_guest = true;
	public int eqp_type;
	public int id_guestlist;
	public boolean is_pay_immediately = false;
	public boolean paid;
	public boolean refunded;
	public String paid_date;
	public String refunded_date;
	public String unpaid_cancel_date;
	public int payment_countdown_offset_secs = 0;
	public String payment_processed_by_text = "";
	public String receipt_url = "";
	public String currency_code;
	public String currency;
	public String tax_name;
	public double deposit_amount;
	public double fee_amount;
	public double tax_amount;
	public double total_amount;
	public double refund_amount;
	public boolean pay_online;
	/**
	 * A negative value means no reminder before the start. Zero or more is the lead time in
	 * seconds.
	 */
	public int reminder_secs_before = -1;
	public boolean reminder_on_time = false;
	public boolean is_confirmed = true;
	public int show_google_calendar_integration = 0;

	/**
	 * Any missing required key, or any exception in the reminder step, returns null. Parsing also
	 * changes scheduled notifications, so it is not a pure read.
	 */
	public static FacilityBooking fromJsonObject(Context context, JSONObject o) {
		FacilityBooking fb = new FacilityBooking();
		try {
			fb.eqp_type = o.getInt("eqptype");
			fb.title = o.optString("title");
			fb.id_booking = o.getInt("bookingid");
			JSONArray dateArr = o.getJSONArray("start_time");
			fb.start_time = new ArrayList<String>();
			for (int i = 0; i < dateArr.length(); ++i) {
				fb.start_time.add(dateArr.getString(i));
			}
			JSONArray endArr = o.getJSONArray("end_time");
			fb.end_time = new ArrayList<String>();
			for (int i = 0; i < endArr.length(); ++i) {
				fb.end_time.add(endArr.getString(i));
			}
			fb.session_mins = o.getInt("session_mins");
			fb.id_item = o.getInt("itemid");
			fb.group_name = o.getString("groupname");
			fb.id_group = o.getInt("groupid");
			fb.eqp_name = o.getString("eqpname");
			fb.eqp_desc = o.getString("eqpdesc");
			fb.image_url = o.getString("imageurl");
			
			
			fb.ongoing = o.getBoolean("now");
			fb.can_invite_guest = o.optBoolean("can_invite_guest", true);
			
			//payment
			fb.guest = o.getInt("guest");
			fb.quantity = o.getInt("quantity");
			fb.id_guestlist = o.getInt("glid");
			fb.currency_code = o.getString("currency_code");
			fb.currency = o.getString("currency");
			fb.tax_name = o.getString("tax_name");
			fb.deposit_amount = o.getDouble("deposit_amount");
			fb.fee_amount = o.getDouble("fee_amount");
			fb.tax_amount = o.getDouble("tax_amount");
			fb.total_amount = o.getDouble("total_amount");
			fb.refund_amount = o.getDouble("refund_amount");
			fb.pay_online = o.getBoolean("pay_online");
			fb.is_pay_immediately = o.optBoolean("is_pay_immediately");
			fb.payment_countdown_offset_secs = o.optInt("payment_countdown_offset_secs", 0);
			fb.paid = o.getBoolean("paid");
			fb.refunded = o.getBoolean("refunded");
			fb.paid_date = o.getString("paid_date");
			fb.refunded_date = o.getString("refunded_date");
			fb.unpaid_cancel_date = o.getString("unpaid_cancel_date");
			fb.reminder_secs_before = o.optInt("reminder_secs_before", -1);
			fb.reminder_on_time = o.optBoolean("reminder_on_time");
			fb.is_confirmed = o.optBoolean("is_confirmed", true);
			fb.show_google_calendar_integration = o.optInt("show_google_calendar_integration");
			fb.show_title = o.optBoolean("show_title", true);
			fb.payment_processed_by_text = o.optString("payment_processed_by_text");
			fb.receipt_url = o.optString("receipt_url");
			
			
			//execute local notification
			if (fb.start_time.size() > 0) {
				String starttime = fb.start_time.get(0);
				Date startdate = F.convertSqlDateTimeToDate(starttime);
				Date today = Calendar.getInstance().getTime();
				long differentialMillis = startdate.getTime() - today.getTime();	
				F.log("facility_booking ("+fb.id_booking+ ") need reminder? diffMs=" + differentialMillis);
				boolean isFutureBooking = differentialMillis > 0;
				// Example: a start 3,600,000 ms ahead with reminder_secs_before 900 leaves
				// 3,600,000 − 900,000 = 2,700,000 > 0, so the before reminder is due 15 minutes
				// ahead.
				boolean isFutureBookingWithReminder = differentialMillis - (1000 * fb.reminder_secs_before) > 0;
				// A booking counts as confirmed when the server marks it so and it is either free
				// or already paid.
				boolean isConfirmed = fb.is_confirmed && (fb.total_amount == 0 || fb.paid);
				
				//1. before date reminder
				if (fb.reminder_secs_before >= 0 && isConfirmed && isFutureBookingWithReminder) {
					F.log("facility_booking reminder (before) "+"starttime="+starttime+". reminder_secs_before="+fb.reminder_secs_before);
					Date myBookingStartDate = F.convertSqlDateTimeToDate(starttime);
					// The id is the hash of a string holding the booking id, so the same booking
					// gets the same id on every call, and a later call can replace or clear it.
					// The before and on-time reminders use different prefixes.
					int uniqueId = ("facility_booking_before_"+fb.id_booking).hashCode();
					String message = 
							context.getString(R.string.reminder) + ": " + 
							context.getString(
									R.string.you_booked_facility_x_at_y, 
									fb.eqp_name, 
									F.dateformatter_nicetime.format(myBookingStartDate));
					long reminderTime = myBookingStartDate.getTime() - (1000 * fb.reminder_secs_before);
					F.setLocalNotificationReminder(context, uniqueId, message, "facility_booking", ""+fb.id_booking, reminderTime);
				} else {
					// Clearing here removes an earlier reminder once the booking no longer
					// qualifies, for example when the option is off or the lead time has passed.
					F.log("facility_booking reminder (before) "+"cancel reminder if any");
					F.clearLocalNotificationReminderById(context, ("facility_booking_before_"+fb.id_booking).hashCode());
				}
				
				//2. on date reminder
				if (fb.reminder_on_time && isConfirmed && isFutureBooking) {
					F.log("facility_booking reminder (on time) "+"starttime="+starttime);
					Date myBookingStartDate = F.convertSqlDateTimeToDate(starttime);
					int uniqueId = ("facility_booking_ontime_"+fb.id_booking).hashCode();
					String message = 
							context.getString(R.string.you_booked_facility_x_at_y, 
									fb.eqp_name, 
									F.dateformatter_nicetime.format(myBookingStartDate)) + " (" + context.getString(R.string.now) + ")";
					long reminderTime = myBookingStartDate.getTime();
					F.setLocalNotificationReminder(context, uniqueId, message, "facility_booking", ""+fb.id_booking, reminderTime);
				} else {
					F.log("facility_booking reminder (on time) "+"cancel reminder if any");
					F.clearLocalNotificationReminderById(context, ("facility_booking_ontime_"+fb.id_booking).hashCode());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return fb;
	}
	
	/**
	 * A countdown applies only to an unpaid booking that must be paid immediately and has a real
	 * cancel date. The all-zero date means there is none.
	 */
	public boolean isPaymentCountdownRequired() {
		if (paid) {
			return false;
		}
		if (unpaid_cancel_date.equals("0000-00-00 00:00:00") == true) {
			return false;
		}
		if (is_pay_immediately == false) {
			return false;
		}
		return true;
	}

	/**
	 * Integer.MAX_VALUE stands for no deadline. Otherwise the result is cancel time minus now
	 * minus the offset, in seconds. A cancel date 600 s ahead with offset 30 gives 570, and the
	 * value turns negative once the deadline passes.
	 */
	public long getPaymentCountdownRemainingSeconds() {
		if (isPaymentCountdownRequired() == false) {
			return Integer.MAX_VALUE;
		}
		long current_second = Calendar.getInstance().getTimeInMillis() / 1000;
		return F.convertSqlDateTimeToDate(unpaid_cancel_date).getTime() / 1000 - current_second - payment_countdown_offset_secs;
	}

	/**
	 * Null or empty input gives an empty list, and non-object or unparsable entries are skipped.
	 * Each parsed booking also updates its reminders.
	 */
	public static ArrayList<FacilityBooking> fromJsonArray(Context context, JSONArray arr) {
		ArrayList<FacilityBooking> rv = new ArrayList<FacilityBooking>();

		if (arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); ++i) {

				try {
					JSONObject obj = arr.getJSONObject(i);
					FacilityBooking fb = FacilityBooking.fromJsonObject(context, obj);
					if (fb != null) {
						rv.add(fb);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return rv;
	}
}
