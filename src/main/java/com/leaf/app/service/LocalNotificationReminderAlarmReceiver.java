/*
 * Handles a reminder alarm. It clears the stored reminder by reminder_id, then drops the alarm if
 * it fires more than two minutes away from fire_milliseconds. For facility_booking reminders it
 * passes the parsed timeslot ID and notf_content to NotifyManager.notifyFacilityBooking.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;

import java.util.Calendar;

public class LocalNotificationReminderAlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		F.log("Leaf LocalNotificationReminder AlarmReceiver Broadcast received.");

		String reminder_type = intent.getStringExtra("reminder_type");
		String notfContent = intent.getStringExtra("notf_content");
		String primary_id = intent.getStringExtra("primary_id");

		//clear timer
		int reminder_id = intent.getIntExtra("reminder_id", 0);
		// Cleared before the time check, so a reminder that is then skipped is still cleared.
		if (reminder_id > 0) F.clearLocalNotificationReminderById(ctx, reminder_id);

		//if longer than 2 mins, not correct, skip
		long fire_milliseconds = intent.getLongExtra("fire_milliseconds", 0);
		// Either direction counts: fire_milliseconds=100000 and now=250000 gives a difference of
		// 150000, which is over 120000, so it is skipped. A missing or 0 time skips the check.
		if (fire_milliseconds > 0) {
			long currentMillis = Calendar.getInstance().getTime().getTime();
			long diffMs = fire_milliseconds - currentMillis;
			if (Math.abs(diffMs) > 120000) { //2 mins only
				F.log("LocalNotificationReminderAlarmReceiver skip this reminder! fire_milliseconds=" + fire_milliseconds + " ; currentMillis=" + currentMillis + " ; diffMs=" + diffMs);
				return;
			}
		}

		// Other reminder types, and a primary_id that parses to 0, produce no notification.
		if (reminder_type != null) {
			if (reminder_type.equals("facility_booking")) {
				int facility_timeslotid = F.parseIntOrZero(primary_id);
				if (facility_timeslotid > 0) NotifyManager.notifyFacilityBooking(ctx, facility_timeslotid, notfContent);
			}
		}

	}

}
