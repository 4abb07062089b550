/*
 * Reacts to each broadcast it receives by passing the context to four F helpers in a fixed order.
 * It reads nothing from the intent, so every broadcast it is registered for leads to the same
 * calls.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.leaf.app.util.F;

public class BootReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        F.log("Leaf BootReceiver received.");
        F.setupLocationServiceTimer(context);
        F.setupXMPPServiceTimer(context);
        F.setupSyncGroupMidnightTimer(context);
        F.restoreAllLocalNotificationReminderTimer(context);
    }

}
